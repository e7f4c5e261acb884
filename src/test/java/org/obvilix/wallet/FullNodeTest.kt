package org.obvilix.wallet

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FullNodeTest {
    private lateinit var host: JsHost
    private lateinit var node: FullNodeModule
    private lateinit var activity: MainActivity

    @Before
    fun startApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = JsHost(activity)
        node = host.module("FullNode")
    }

    @After
    fun stopNode() {
        FullNode.process?.let { it.destroy(); it.waitFor() }
    }

    private fun startAndWaitRunning(): Map<String, Any?> {
        assertNull(host.call { node.start(it) }.code)
        var status: Map<String, Any?> = emptyMap()
        host.waitFor("running") { status = host.status(node); status["phase"] == "running" }
        return status
    }

    @Test
    fun startRunsTheNodeAndStopStopsIt() {
        host.installNode()
        val status = startAndWaitRunning()
        assertEquals("main", status["chain"])
        assertEquals(true, status["available"])
        val info = host.call { node.walletRpc("listwallets", "[]", "", it) }
        assertEquals("{\"result\":[]}", info.value)
        assertNull(host.call { node.stop(it) }.code)
        host.waitFor("stopped") { host.status(node)["phase"] == "stopped" }
        assertEquals("user", host.status(node)["stopReason"])
    }
}
