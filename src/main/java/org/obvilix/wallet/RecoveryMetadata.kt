/*
 * Stores JSON records through AtomicFile, which keeps a ".bak" backup during writes. Records that
 * fail to parse or validate are copied aside, and the reader gets null so callers can rebuild
 * them.
 */
package org.obvilix.wallet

import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Power-loss-safe JSON metadata with preservation of invalid recovery records. */
internal object RecoveryMetadata {
    /**
     * The ".bak" file counts too, because AtomicFile recovers from it after an interrupted write.
     */
    fun exists(file: File) =
        file.exists() || File("${file.path}.bak").exists()

    fun read(file: File) = AtomicFile(file).openRead().bufferedReader().use {
        JSONObject(it.readText())
    }

    fun write(file: File, value: JSONObject) {
        check(file.parentFile!!.mkdirs() || file.parentFile!!.isDirectory)
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(value.toString().toByteArray())
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
    }

    /**
     * Only JSON and validation errors are absorbed here. I/O errors propagate to the caller.
     */
    fun readOptional(file: File, validate: (JSONObject) -> Unit): JSONObject? {
        if (!exists(file)) return null
        return try {
            read(file).also(validate)
        } catch (_: JSONException) {
            preserveInvalid(file)
            null
        } catch (_: IllegalArgumentException) {
            preserveInvalid(file)
            null
        }
    }

    private fun preserveInvalid(file: File) {
        // Keep copies of malformed or semantically invalid metadata files.
        val archive = File(file.parentFile, "invalid-metadata/${UUID.randomUUID()}")
        // Each preservation goes into a new random directory, so earlier copies are never
        // overwritten.
        check(archive.mkdirs())
        listOf("", ".bak", ".new").forEach { suffix ->
            val source = File("${file.path}$suffix")
            if (source.exists()) source.copyTo(File(archive, source.name))
        }
    }
}
