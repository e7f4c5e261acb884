package org.obvilix.wallet

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays its JS side: takes the modules from the app's React
 * host and calls them, printing each promise's result.
 */
@RunWith(RobolectricTestRunner::class)
class WalletExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = JsHost(activity)
        val security: WalletSecurityModule = host.module("WalletSecurity")
        val node: FullNodeModule = host.module("FullNode")
        println("WalletSecurity.getLanguageTag: ${security.getLanguageTag()}")
        println("WalletSecurity.isDeviceSecure: ${host.call { security.isDeviceSecure(it) }.value}")
        println("WalletSecurity.generateEntropy: ${host.call { security.generateEntropy(it) }.value}")
        println("FullNode.status: ${host.status(node)}")
        host.installNode()
        println("FullNode.start: ${host.call { node.start(it) }.value}")
        host.waitFor("the node to run") { host.status(node)["phase"] == "running" }
        println("FullNode.status: ${host.status(node)}")
        val wallet = "rst_" + "ab".repeat(32)
        val created = host.call {
            node.walletRpc("createwallet", JSONArray().put(wallet).put(true).put(true).put("").put(false).put(true).toString(), "", it)
        }
        println("FullNode.walletRpc createwallet: ${created.value ?: created.message}")
        val info = host.call { node.walletRpc("getwalletinfo", "[]", wallet, it) }
        println("FullNode.walletRpc getwalletinfo: ${info.value ?: info.message}")
        println("FullNode.stop: ${host.call { node.stop(it) }.value}")
        host.waitFor("the node to stop") { host.status(node)["phase"] == "stopped" }
        println("FullNode.status: ${host.status(node)}")
    }
}
