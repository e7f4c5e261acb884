/*
 * Wipes chain data through a journal, then keeps a proof file recording whether wallet descriptors
 * were verified since the wipe. prepare writes a journal listing the chain entries, deletes them,
 * writes an unverified proof and then removes the journal, so a crash at any point repeats the
 * same deletion on the next call. verify and invalidateWallet rewrite the proof and keep its
 * generation and scan epoch. load checks the proof's shape and rebuilds it when it cannot be read.
 */
package org.obvilix.wallet

import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

object NodeDataRecovery {
    data class State(
        val descriptors: JSONObject,
        val verified: Boolean,
        val generation: String,
        val scanEpoch: String = "",
    )

    private const val JOURNAL = "chain-recovery-pending.json"
    private const val PROOF = "chain-recovery-state.json"

    /**
     * Matches only top-level chain state names, including any directory whose name starts with
     * chainstate_.
     */
    private fun chainEntry(name: String) = name in setOf(
        "blocks", "chainstate", "indexes", "recycle-corrupt", "mempool.dat", "mempool.dat.new"
    ) || name.startsWith("chainstate_")

    private fun read(file: File) =
        RecoveryMetadata.read(file)

    private fun write(file: File, value: JSONObject) {
        RecoveryMetadata.write(file, value)
    }

    private fun load(data: File): State? {
        val file = File(data, PROOF)
        if (!RecoveryMetadata.exists(file)) return null
        // The block only checks shape and throws on any mismatch. The round-trip test rejects
        // non-canonical UUIDs: an uppercase value fails, since toString yields lowercase.
        var json = RecoveryMetadata.readOptional(file) { value ->
            val generation = value.getString("generation")
            require(UUID.fromString(generation).toString() == generation)
            value.getBoolean("verified")
            val descriptors = value.getJSONObject("descriptors")
            val names = descriptors.keys()
            while (names.hasNext()) {
                val wallet = descriptors.getJSONArray(names.next())
                for (index in 0 until wallet.length()) wallet.getString(index)
            }
            val scanEpoch = value.optString("scanEpoch", "")
            require(scanEpoch.isEmpty() || UUID.fromString(scanEpoch).toString() == scanEpoch)
        }
        // An unreadable proof file is replaced by a fresh, verified state.
        if (json == null) {
            val generation = UUID.randomUUID().toString()
            json = JSONObject()
                .put("generation", generation)
                .put("descriptors", JSONObject())
                .put("verified", true)
                .put("scanEpoch", generation)
            write(file, json)
        }
        val descriptors = json.getJSONObject("descriptors")
        val verified = json.getBoolean("verified")
        val generation = json.getString("generation")
        val scanEpoch = json.optString("scanEpoch", "")
        return State(descriptors, verified, generation, scanEpoch)
    }

    fun current(data: File): State? = load(data)

    fun prepare(data: File, requested: Boolean, afterDelete: (String) -> Unit = {}): State? {
        check(data.isDirectory)
        val journal = File(data, JOURNAL)
        val pending = RecoveryMetadata.exists(journal)
        // With no request and no pending journal, nothing is deleted.
        if (!requested && !pending) return load(data)
        if (!pending) {
            val generation = UUID.randomUUID().toString()
            val names = JSONArray()
            // Sorting makes the journal's contents independent of the order in which the directory
            // is listed.
            data.listFiles()?.filter { chainEntry(it.name) }?.sortedBy { it.name }
                ?.forEach { names.put(it.name) }
                ?: error("노드 데이터 폴더를 읽을 수 없습니다.")
            write(journal, JSONObject().put("generation", generation).put("entries", names))
        }
        val plan = read(journal)
        val generation = plan.getString("generation")
        require(UUID.fromString(generation).toString() == generation)
        val entries = plan.getJSONArray("entries")
        val names = List(entries.length()) { entries.getString(it) }
        // Each name must be a chain entry with no path separators, so deletion stays directly
        // inside data.
        names.forEach { require(chainEntry(it) && File(it).name == it) }
        // Progress paths are relative to data, so a file inside blocks is reported as blocks/
        // followed by its name.
        val removeWithProgress = { file: File -> afterDelete(file.relativeTo(data).path) }
        names.forEach { NodeFiles.remove(File(data, it), removeWithProgress) }
        // The quarantine directory is removed as well, though it is not in the journal; if it is
        // missing, it is ignored.
        NodeFiles.remove(File(data, "chain-quarantine"), removeWithProgress)
        val proof = File(data, PROOF)
        // The proof is written before the journal is deleted, so an interruption here only repeats
        // the deletion. It has no scanEpoch, so load reports an empty one.
        write(
            proof,
            JSONObject()
                .put("generation", generation)
                .put("descriptors", JSONObject())
                .put("verified", false)
        )
        AtomicFile(journal).delete()
        check(!RecoveryMetadata.exists(journal)) { "체인 복구 기록을 정리하지 못했습니다." }
        return load(data)
    }

    fun verify(data: File, loadedDescriptors: JSONObject) {
        // Fails when no proof file exists. Otherwise it keeps the generation and scan epoch and
        // marks the given descriptors as verified.
        val current = load(data) ?: error("Missing chain recovery journal")
        val proof = File(data, PROOF)
        write(
            proof,
            JSONObject()
                .put("generation", current.generation)
                .put("descriptors", loadedDescriptors)
                .put("verified", true)
                .put("scanEpoch", current.scanEpoch)
        )
    }

    fun invalidateWallet(data: File, name: String) {
        // Without a proof file this does nothing. Otherwise only the named wallet is dropped, and
        // the verified flag is kept as it was.
        val current = load(data) ?: return
        current.descriptors.remove(name)
        val proof = File(data, PROOF)
        write(
            proof,
            JSONObject()
                .put("generation", current.generation)
                .put("descriptors", current.descriptors)
                .put("verified", current.verified)
                .put("scanEpoch", current.scanEpoch)
        )
    }
}
