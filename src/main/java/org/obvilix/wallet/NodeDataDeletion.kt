/*
 * Deletes the node's index directories under a pending journal, so a deletion that stops midway
 * can be finished later by resume; the journal is removed only after every listed directory is
 * gone.
 */
package org.obvilix.wallet

import android.util.AtomicFile
import org.json.JSONObject
import java.io.File

internal object NodeDataDeletion {
    private const val JOURNAL = "node-deletion-pending.json"
    private val roots = listOf(
        "fullnode-index-v1",
        "public-script-index-v1",
    )

    fun erase(base: File, afterDelete: () -> Unit = {}) {
        val journal = File(base, JOURNAL)
        if (!RecoveryMetadata.exists(journal)) {
            RecoveryMetadata.write(journal, JSONObject().put("version", 1))
        }
        resume(base, afterDelete)
    }

    fun resume(base: File, afterDelete: () -> Unit = {}) {
        val journal = File(base, JOURNAL)
        if (!RecoveryMetadata.exists(journal)) return
        // The callback gets no file argument, only a signal for each deleted entry.
        roots.forEach { NodeFiles.remove(File(base, it)) { afterDelete() } }
        AtomicFile(journal).delete()
        check(!RecoveryMetadata.exists(journal)) { "Unable to finish local node data deletion." }
    }
}
