/*
 * Removes a file or directory tree depth-first, using lstat so that a symbolic link is deleted
 * itself rather than followed. A missing path is ignored, and the callback runs after each
 * deletion, children before parents.
 */
package org.obvilix.wallet

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

object NodeFiles {
    fun remove(file: File, afterDelete: (File) -> Unit = {}) {
        val status = try {
            Os.lstat(file.absolutePath)
        } catch (error: ErrnoException) {
            if (error.errno != OsConstants.ENOENT) throw error
            return
        }
        if (OsConstants.S_ISDIR(status.st_mode)) {
            file.listFiles()?.forEach { remove(it, afterDelete) }
                ?: error("Unable to read local node data.")
        }
        check(file.delete()) { "Unable to delete local node data." }
        afterDelete(file)
    }
}
