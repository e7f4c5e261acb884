package org.obvilix.wallet

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class FullNodeTest {
    private lateinit var host: JsHost
    private lateinit var node: FullNodeModule
    private lateinit var data: File
    private val wallet = "rst_" + "ab".repeat(32)

    @Before
    fun startApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = JsHost(activity)
        node = host.module("FullNode")
        data = FullNode.directory(activity)
    }

    @After
    fun stopNode() {
        FullNode.process?.let { it.destroy(); it.waitFor() }
        // FullNode is process-wide, and Robolectric keeps it between the tests of this class.
        FullNode.service = null
        FullNode.process = null
        FullNode.phase = "stopped"
        FullNode.walletsReady = false
        FullNode.walletIssues = emptyMap()
        FullNode.walletNotice = ""
        FullNode.rebuiltDescriptors = JSONObject()
        FullNode.scanEpoch = ""
    }

    private fun status() = host.status(node)

    private fun startAndWaitRunning(): Map<String, Any?> {
        assertNull(host.call { node.start(it) }.message)
        return waitRunning()
    }

    private fun stopAndWait() {
        assertNull(host.call { node.stop(it) }.code)
        host.waitFor("stopped") { status()["phase"] == "stopped" && !host.serviceRunning }
    }

    private fun rpc(method: String, params: JSONArray = JSONArray(), wallet: String = ""): JsHost.Call =
        host.call { node.walletRpc(method, params.toString(), wallet, it) }

    private fun createWallet(name: String) =
        rpc("createwallet", JSONArray().put(name).put(true).put(true).put("").put(false).put(true))

    @Test
    fun startRunsTheNodeRepairsCorruptWalletsAndRefusesASecondStart() {
        host.installNode()
        val corrupt = "rst_" + "cd".repeat(32)
        assertTrue(File(data, "wallets/$corrupt").mkdirs())
        assertNull(host.call { node.start(it) }.code)
        assertEquals("starting", status()["phase"])
        val status = waitRunning()
        assertEquals("main", status["chain"])
        assertEquals(0, status["blocks"])
        assertEquals(true, status["networkActive"])
        assertTrue((status["blockBytes"] as Double) > 0)
        assertTrue(status["walletNotice"].toString().contains(corrupt))
        assertEquals(1, File(data, "wallet-quarantine").listFiles()!!.size)
        assertTrue(JSONObject(rpc("getwalletinfo", wallet = corrupt).value as String).getJSONObject("result").getBoolean("descriptors"))
        assertEquals("E_NODE_START", host.call { node.start(it) }.code)
        stopAndWait()
        assertEquals("user", status()["stopReason"])
    }

    /** Waits for "running", then reads the status again: status() reads the notice before it asks the node. */
    private fun waitRunning(): Map<String, Any?> {
        host.waitFor("running") { status()["phase"] == "running" }
        return status()
    }

    @Test
    fun aStartRequestedBeforeADeletionIsDropped() {
        host.installNode()
        assertNull(host.call { node.start(it) }.code)
        FullNode.lifecycleEpoch.incrementAndGet()
        host.pump()
        assertEquals("stopped", FullNode.phase)
        assertNull(FullNode.process)
        assertFalse(host.serviceRunning)
    }

    @Test
    fun startWithoutTheBinaryIsRejected() {
        val call = host.call { node.start(it) }
        assertEquals("E_NODE_START", call.code)
        assertEquals("Native node is not packaged in this APK.", call.message)
        assertEquals(false, status()["available"])
    }

    @Test
    fun walletRpcForwardsOnlyOnceWalletsAreReady() {
        assertEquals("E_LOCAL_RPC", rpc("listwallets").code)
        host.installNode()
        // A wallet with private keys is not a public wallet: the bootstrap unloads it and records an issue.
        val privateWallet = "rst_" + "ef".repeat(32)
        File(data, "wallets/$privateWallet").mkdirs()
        File(data, "wallets/$privateWallet/wallet.json").writeText("""{"private_keys_enabled": true, "descriptors": true, "imported": []}""")
        startAndWaitRunning()
        assertNull(createWallet(wallet).code)
        val info = JSONObject(rpc("getwalletinfo", wallet = wallet).value as String)
        assertEquals(wallet, info.getJSONObject("result").getString("walletname"))
        assertEquals("E_LOCAL_RPC", rpc("stop").code)
        val refused = rpc("getwalletinfo", wallet = privateWallet)
        assertEquals("E_LOCAL_RPC", refused.code)
        assertEquals(FullNode.walletIssues[privateWallet], refused.message)
        stopAndWait()
    }

    @Test
    fun stopStopsTheNodeAlsoBeforeItLaunchesAndAKilledNodeReadsAsInterrupted() {
        host.installNode()
        startAndWaitRunning()
        stopAndWait()
        assertFalse(NodeRunState.interrupted(data))
        // Holding the boot lock keeps the binary from launching until the stop has been delivered.
        FullNode.bootLock.lock()
        try {
            assertNull(host.call { node.start(it) }.code)
            assertNull(host.call { node.stop(it) }.code)
            host.pump()
            assertEquals("stopping", FullNode.phase)
        } finally {
            FullNode.bootLock.unlock()
        }
        host.waitFor("stopped") { status()["phase"] == "stopped" && !host.serviceRunning }
        startAndWaitRunning()
        FullNode.process!!.destroyForcibly().waitFor()
        host.waitFor("stopped") { status()["phase"] == "stopped" }
        assertEquals("interrupted", status()["stopReason"])
    }

    @Test
    fun rebuildRemovesChainDataAndReportsTheRebuiltDescriptors() {
        host.installNode()
        startAndWaitRunning()
        assertNull(createWallet(wallet).code)
        val descriptors = JSONArray()
        for (change in 0..1) {
            descriptors.put(
                JSONObject().put("desc", "wpkh(xpub661MyMwAqRbcF/$change/*)#abcdefgh").put("range", JSONArray().put(0).put(1999))
                    .put("timestamp", 0).put("active", true).put("internal", change == 1),
            )
        }
        assertNull(rpc("importdescriptors", JSONArray().put(descriptors), wallet).code)
        assertEquals("E_NODE_REBUILD", host.call { node.rebuild(it) }.code)
        stopAndWait()
        File(data, "blocks/blk00001.dat").writeText("old chain")
        assertNull(host.call { node.rebuild(it) }.code)
        waitRunning()
        assertFalse(File(data, "blocks/blk00001.dat").exists())
        val info = JSONObject(rpc("getwalletinfo", wallet = wallet).value as String).getJSONObject("result")
        val rebuilt = info.getJSONArray("android_rebuilt_descriptors")
        assertEquals(listOf("wpkh(xpub661MyMwAqRbcF/0/*)#abcdefgh", "wpkh(xpub661MyMwAqRbcF/1/*)#abcdefgh"), List(rebuilt.length()) { rebuilt.getString(it) })
        stopAndWait()
    }

    @Test
    fun deleteDataStopsTheNodeAndErasesItsData() {
        host.installNode()
        startAndWaitRunning()
        // Without the cookie the node's RPC does not answer: the in-memory phase is reported.
        assertTrue(File(data, ".cookie").delete())
        assertEquals("running", status()["phase"])
        val index = File(data.parentFile, "public-script-index-v1").apply { mkdirs() }
        assertNull(host.call { node.deleteData(it) }.code)
        assertFalse(data.exists())
        assertFalse(index.exists())
        assertEquals("stopped", status()["phase"])
        assertFalse(FullNode.alive(FullNode.process))
    }

    @Test
    fun deleteDataDuringStartReportsNoFailure() {
        host.installNode()
        // A node that never answers RPC stays "starting".
        FullNode.binary(node.reactApplicationContext).writeText("#!/bin/sh\nexec sleep 60\n")
        assertNull(host.call { node.start(it) }.code)
        host.waitFor("the launch") { FullNode.alive(FullNode.process) }
        val service = FullNode.service!!
        assertNull(host.call { node.deleteData(it) }.code)
        // The boot ends on the service's worker once it sees the child gone.
        val worker = FullNodeService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(service) as ExecutorService
        host.waitFor("the boot to end") { worker.isTerminated }
        val status = status()
        assertEquals("stopped", status["phase"])
        assertEquals("", status["error"])
        assertFalse(node.reactApplicationContext.getSharedPreferences("node-status", 0).contains("failure"))
    }

    @Test
    fun diagnosticsReturnsBothLogTails() {
        assertEquals("android-console.log: no log\ndebug.log: no log", host.call { node.diagnostics(it) }.value)
        host.installNode()
        startAndWaitRunning()
        stopAndWait()
        val logs = host.call { node.diagnostics(it) }.value as String
        assertTrue(logs, logs.startsWith("android-console.log:\nlibresatoshi_node stand-in"))
        assertTrue(logs, logs.contains("debug.log:\n") && logs.contains("Bound to 127.0.0.1:${FullNode.PORT}"))
    }

    @Test
    fun publicScriptIndexIsSavedAndLoadedOnlyWhenValid() {
        val account = "12".repeat(32)
        val missing = host.call { node.loadPublicScriptIndex(account, it) }
        assertNull(missing.code)
        assertNull(missing.value)
        val entries = JSONArray()
        for (change in 0..1) for (index in 0 until 2000) {
            entries.put(JSONArray().put("0014" + "%040x".format(change * 2000 + index)).put(change).put(index))
        }
        val index = JSONObject().put("version", 1).put("account", account).put("entries", entries)
        assertNull(host.call { node.savePublicScriptIndex(account, index.toString(), it) }.code)
        assertEquals(index.toString(), host.call { node.loadPublicScriptIndex(account, it) }.value)

        val extraKey = JSONObject(index.toString()).put("note", "x")
        val repeatedSlot = JSONObject(index.toString())
        repeatedSlot.getJSONArray("entries").put(1, JSONArray().put("0014" + "f".repeat(40)).put(0).put(0))
        val otherAccount = "34".repeat(32)
        for ((target, value) in listOf(account to extraKey, account to repeatedSlot, otherAccount to index)) {
            assertEquals("E_PUBLIC_INDEX", host.call { node.savePublicScriptIndex(target, value.toString(), it) }.code)
        }
        assertNull(host.call { node.loadPublicScriptIndex(otherAccount, it) }.value)
        assertEquals(index.toString(), host.call { node.loadPublicScriptIndex(account, it) }.value)
    }
}
