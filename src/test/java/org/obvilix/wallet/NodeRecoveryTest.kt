/*
 * Exercises the full node's on-disk recovery paths under Robolectric, against a real index folder
 * under noBackupFilesDir. The areas covered are the RPC rule checks, the wallet bootstrap driven
 * by a scripted RPC, chain recovery with its pending journal, the deletion journal, wallet
 * quarantine and unreadable metadata. Each test builds files directly, calls the recovery object,
 * then asserts on the files left behind and on the recorded JSON. Interruptions are simulated with
 * a hook that throws, after which a second call is expected to finish the job from the journal.
 */
package org.obvilix.wallet

import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NodeRecoveryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Chain, wallet and recovery files live under this folder, and the deletion test expects the
     * erase to remove it along with the script index beside it.
     */
    private val data = File(context.noBackupFilesDir, "fullnode-index-v1").apply { mkdirs() }
    /**
     * Builds a wallet name in the prefixed form the rules accept: name('a') is "rst_" followed by
     * 64 'a' characters, and each character gives a distinct wallet.
     */
    private fun name(c: Char) = "rst_" + "$c".repeat(64)

    @Test
    fun rpcRefusesMethodsWalletsAndParametersOutsideItsRules() {
        val wallet = name('a')
        // Each lambda breaks one rule: a method outside the allowed set, a wallet name with a path
        // segment, a wallet method with no wallet, a chain method given a wallet, createwallet
        // with a parameter list the rules refuse, loadwallet with an unprefixed name, and
        // importdescriptors.
        val refused = listOf<() -> Any>(
            { FullNode.rpc(context, "dumpprivkey", JSONArray(), wallet) },
            { FullNode.rpc(context, "getwalletinfo", JSONArray(), "../$wallet") },
            { FullNode.rpc(context, "getwalletinfo") },
            { FullNode.rpc(context, "getblockchaininfo", wallet = wallet) },
            { FullNode.rpc(context, "createwallet", JSONArray().put(wallet).put(false).put(true).put("").put(false).put(true)) },
            { FullNode.rpc(context, "loadwallet", JSONArray().put("wallet")) },
            { FullNode.rpc(context, "importdescriptors", JSONArray().put(JSONArray().put(JSONObject().put("desc", "pkh(x)"))), wallet) },
        )
        // Only IllegalArgumentException passes, so each refusal must come from the checks rather
        // than from the missing cookie.
        for (call in refused) assertThrows(IllegalArgumentException::class.java) { call() }
        // An allowed call passes every check and then needs the node's cookie.
        assertThrows(FileNotFoundException::class.java) { FullNode.rpc(context, "loadwallet", JSONArray().put(wallet)) }
    }

    @Test
    fun bootstrapRepairsCorruptOrMissingWalletsAndRecordsTheRest() {
        // There is one wallet per outcome: a corrupt file, a folder that is gone, an unrelated
        // load error, a wallet already loaded, and one with private keys.
        val (corrupt, missing, failing, loaded, privateKeys) = listOf(name('a'), name('b'), name('c'), name('d'), name('e'))
        // The missing wallet gets no folder, while the other four get empty folders so the
        // bootstrap finds them on disk.
        for (wallet in listOf(corrupt, failing, loaded, privateKeys)) File(data, "wallets/$wallet").mkdirs()
        // A repair record alone names a wallet whose folder is gone.
        RecoveryMetadata.write(File(data, "wallet-repairs/$missing.json"), JSONObject().put("state", "ready").put("generation", UUID.randomUUID().toString()).put("hadSource", true))
        // Records each RPC as "method target" so the test can check which repairs and unloads were
        // issued.
        val calls = mutableListOf<String>()
        // The fake RPC receives the method, params and wallet, and the last argument is the stop
        // check; false lets the whole pass run.
        val result = PublicWalletBootstrap.load(data, { method, params, wallet ->
            val target = wallet.ifEmpty { params.optString(0) }
            calls += "$method $target"
            when {
                // The test expects -4 with a corruption message and -18 to be repaired, -1 to be
                // only recorded, and -35 (already loaded) to count as loaded.
                method == "loadwallet" && target == corrupt -> throw NodeRpcException(-4, "Wallet file verification failed. Wallet corrupted")
                method == "loadwallet" && target == missing -> throw NodeRpcException(-18, "Wallet file verification failed.")
                method == "loadwallet" && target == failing -> throw NodeRpcException(-1, "Prune: last wallet synchronisation goes beyond pruned data")
                method == "loadwallet" && target == loaded -> throw NodeRpcException(-35, "Wallet is already loaded.")
                method == "listwallets" -> JSONArray().put(loaded)
                // The warm-up error -28 on getblockchaininfo must not stop the expected results
                // below.
                method == "getblockchaininfo" -> throw NodeRpcException(-28, "Verifying blocks...")
                // Every wallet reports descriptors, and only privateKeys has private keys enabled.
                method == "getwalletinfo" -> JSONObject().put("private_keys_enabled", target == privateKeys).put("descriptors", true)
                else -> JSONObject()
            }
        }, { false })
        // The expected order follows the name characters a, b, d, and both failing and privateKeys
        // are left out.
        assertEquals(listOf(corrupt, missing, loaded), result.loaded)
        assertEquals(listOf(corrupt, missing), result.repaired)
        assertEquals(listOf(failing, privateKeys), result.issues.keys.toList())
        // The stored issue is a user-facing message, not the raw RPC text.
        assertTrue(result.issues.getValue(failing).startsWith("지갑 검색에 필요한 과거 블록"))
        assertTrue(calls.containsAll(listOf("createwallet $corrupt", "createwallet $missing", "unloadwallet $privateKeys")))
        assertFalse(calls.contains("createwallet $failing"))
        // The corrupt folder is moved away before re-creation, while the failing wallet's folder
        // stays untouched.
        assertFalse(File(data, "wallets/$corrupt").exists())
        assertTrue(File(data, "wallets/$failing").exists())

        // When the stop check answers true at once, nothing is loaded even though every RPC would
        // succeed.
        val stopped = PublicWalletBootstrap.load(data, { _, _, _ -> JSONObject().put("private_keys_enabled", false).put("descriptors", true) }, { true })
        assertTrue(stopped.loaded.isEmpty())
    }

    @Test
    fun chainRecoveryRemovesOnlyChainEntriesAndFinishesAPendingJournal() {
        // Creates every chain entry plus the wallets folder and a log file, so the test can see
        // which entries recovery removes.
        for (entry in listOf("blocks", "chainstate", "chainstate_snapshot", "chain-quarantine", "wallets")) File(data, "$entry/file").apply { parentFile!!.mkdirs(); writeText("x") }
        File(data, "debug.log").writeText("log")
        // Passing true requests a recovery, and the returned state starts out unverified.
        val state = NodeDataRecovery.prepare(data, true)!!
        assertFalse(state.verified)
        // Only blocks, chainstate, the snapshot and the quarantine are removed, leaving debug.log
        // and wallets beside recovery's own chain-recovery files.
        assertEquals(listOf("debug.log", "wallets"), data.list()!!.filter { !it.startsWith("chain-recovery") }.sorted())
        // verify stores descriptors per wallet and marks the state verified without changing its
        // generation.
        NodeDataRecovery.verify(data, JSONObject().put(name('a'), JSONArray().put("wpkh(x)")))
        val verified = NodeDataRecovery.current(data)!!
        assertTrue(verified.verified)
        assertEquals(state.generation, verified.generation)
        assertEquals("wpkh(x)", verified.descriptors.getJSONArray(name('a')).getString(0))
        // A later start with no request returns the verified state instead of starting over.
        assertTrue(NodeDataRecovery.prepare(data, false)!!.verified)

        // A journal left by an interrupted recovery is finished on the next start, requested or not.
        val generation = UUID.randomUUID().toString()
        File(data, "blocks").mkdirs()
        // The journal names the entries still to remove under a given generation.
        RecoveryMetadata.write(File(data, "chain-recovery-pending.json"), JSONObject().put("generation", generation).put("entries", JSONArray().put("blocks")))
        // prepare adopts the journal's generation and deletes the listed entry even though no
        // recovery was requested.
        assertEquals(generation, NodeDataRecovery.prepare(data, false)!!.generation)
        assertFalse(File(data, "blocks").exists())
        RecoveryMetadata.write(File(data, "chain-recovery-pending.json"), JSONObject().put("generation", generation).put("entries", JSONArray().put("wallets")))
        // A journal that lists wallets, which is not a chain entry, is refused and the wallet file
        // survives.
        assertThrows(IllegalArgumentException::class.java) { NodeDataRecovery.prepare(data, false) }
        assertTrue(File(data, "wallets/file").exists())
    }

    @Test
    fun deletionJournalFinishesAnInterruptedErase() {
        val base = context.noBackupFilesDir
        // This script index sits beside the node folder, and the erase must remove it too.
        File(base, "public-script-index-v1/a.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        File(data, "blocks/b").apply { parentFile!!.mkdirs(); writeText("x") }
        // With no deletion journal present, resume changes nothing.
        NodeDataDeletion.resume(base)
        assertTrue(data.exists())
        // The hook throws mid-erase to simulate power loss, and the journal written before it must
        // remain.
        assertThrows(IllegalStateException::class.java) { NodeDataDeletion.erase(base) { throw IllegalStateException("power lost") } }
        assertTrue(File(base, "node-deletion-pending.json").exists())
        // resume finishes the erase from the journal, removing both folders and then the journal
        // itself.
        NodeDataDeletion.resume(base)
        assertFalse(data.exists())
        assertFalse(File(base, "public-script-index-v1").exists())
        assertFalse(File(base, "node-deletion-pending.json").exists())
    }

    @Test
    fun quarantineMovesTheWalletAndResumesAnInterruptedMove() {
        val wallet = name('a')
        File(data, "wallets/$wallet/wallet.json").apply { parentFile!!.mkdirs(); writeText("damaged") }
        // Sets up a verified recovery holding a descriptor for the wallet, so the test can check
        // that quarantine drops it.
        NodeDataRecovery.prepare(data, true)
        NodeDataRecovery.verify(data, JSONObject().put(wallet, JSONArray().put("wpkh(x)")))
        // An interrupted move leaves the repair record in the moving state.
        assertThrows(IllegalStateException::class.java) { PublicWalletRecovery.quarantine(data, wallet, "corrupt") { throw IllegalStateException("power lost") } }
        val record = File(data, "wallet-repairs/$wallet.json")
        assertEquals("moving", RecoveryMetadata.read(record).getString("state"))
        // The second call resumes the move and returns an archive inside a folder named after the
        // record's generation.
        val archive = PublicWalletRecovery.quarantine(data, wallet, "corrupt")
        assertEquals("damaged", File(archive, "wallet.json").readText())
        assertEquals(RecoveryMetadata.read(record).getString("generation"), archive.parentFile!!.name)
        assertEquals("quarantined", RecoveryMetadata.read(record).getString("state"))
        assertFalse(NodeDataRecovery.current(data)!!.descriptors.has(wallet))
        // complete moves the record to ready, the state the bootstrap test writes for a finished
        // repair.
        PublicWalletRecovery.complete(data, wallet)
        assertEquals("ready", RecoveryMetadata.read(record).getString("state"))
    }

    @Test
    fun invalidRecordsArePreservedBeforeBeingReplaced() {
        // A generation that is not a UUID makes this record invalid.
        val proof = File(data, "chain-recovery-state.json").apply { writeText("""{"generation": "not-a-uuid"}""") }
        // current copies the bad record aside and replaces it with a fresh verified state whose
        // scan epoch equals its new generation.
        val fresh = NodeDataRecovery.current(data)!!
        assertTrue(fresh.verified)
        assertEquals(fresh.generation, fresh.scanEpoch)
        // Each invalid record gets its own subfolder of invalid-metadata and keeps its original
        // file name.
        val kept = File(data, "invalid-metadata").listFiles()!!.single()
        assertEquals("""{"generation": "not-a-uuid"}""", File(kept, proof.name).readText())
        File(data, "broken.json").writeText("{")
        // Unparsable JSON yields null and is preserved as a second entry.
        assertNull(RecoveryMetadata.readOptional(File(data, "broken.json")) {})
        assertEquals(2, File(data, "invalid-metadata").listFiles()!!.size)
    }
}
