/*
 * Tracks the lifecycle of a locally run node process and talks to it over JSON-RPC on the loopback
 * address. Start requests, service release and stop publication change a shared phase string under
 * the object's monitor. withStopped uses bootLock to kill the current process and run an action
 * once it has exited. rpc checks each method and its parameters against a fixed allowlist before
 * posting them with cookie-based Basic auth. status merges the in-memory phase, saved preferences
 * and live chain and network info into a map for React Native.
 */
package org.obvilix.wallet

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

/** Process-wide state of the local node and its JSON-RPC client. */
object FullNode {
    /**
     * Loopback port that rpc posts every call to.
     */
    const val PORT = 29_332
    /**
     * Held by withStopped while it stops the process and runs its action; tryLock there gives up
     * at the caller's deadline.
     */
    val bootLock = ReentrantLock()
    @Volatile var process: Process? = null
    @Volatile var service: FullNodeService? = null
    /**
     * Compared against stopped, starting, syncing, running, stopping and failed; requestStart
     * refuses to launch while it is starting, stopping, syncing or running.
     */
    @Volatile var phase = "stopped"
    @Volatile var deleting = false
    val lifecycleEpoch = AtomicLong()
    /**
     * While false, status reports starting even when the RPC answers.
     */
    @Volatile var walletsReady = false
    /**
     * When non-empty, status reports it as the error ahead of any saved failure.
     */
    @Volatile var failure = ""
    @Volatile var rebuiltDescriptors = JSONObject()
    @Volatile var scanEpoch = ""
    @Volatile var walletNotice = ""
    @Volatile var walletIssues = emptyMap<String, String>()

    fun directory(context: Context): File = File(context.noBackupFilesDir, "fullnode-index-v1")

    fun binary(context: Context): File =
        File(context.applicationInfo.nativeLibraryDir, "libresatoshi_node.so")

    /**
     * exitValue throws IllegalThreadStateException while the child still runs, so that path means
     * alive; a null child or one that has exited gives false.
     */
    fun alive(child: Process?): Boolean = try { child?.exitValue(); false } catch (error: IllegalThreadStateException) { child != null }

    /**
     * Runs launch only when no service or live process exists and no deletion is underway. The
     * phase becomes starting first, so concurrent callers are refused, and the previous phase is
     * restored if launch throws.
     */
    @Synchronized
    fun requestStart(launch: () -> Unit) {
        check(!deleting) { "Local node data deletion is in progress." }
        check(
            service == null && !alive(process) &&
                phase !in setOf("starting", "stopping", "syncing", "running")
        ) { "The node is starting or stopping. Check its status and try again shortly." }
        val previous = phase
        phase = "starting"
        try {
            launch()
        } catch (error: Exception) {
            phase = previous
            throw error
        }
    }

    /**
     * Ignored unless owner is the registered service. Phase and walletsReady change only if the
     * process field is unset or is this same child, so a newer process keeps its state; a failed
     * phase is left as it is.
     */
    @Synchronized
    fun releaseService(owner: FullNodeService, child: Process?) {
        if (service !== owner) return
        service = null
        if (process == null || process === child) {
            walletsReady = false
            if (phase != "failed") phase = if (alive(child)) "stopping" else "stopped"
        }
    }

    /**
     * A registered owner means its process may still be exiting, so phase becomes stopping. With
     * no service, stopped is published only if no start has moved the phase to starting, syncing
     * or running.
     */
    @Synchronized
    fun publishStopped(owner: FullNodeService) {
        if (phase == "failed") return
        if (service === owner) phase = "stopping"
        else if (service == null && phase !in setOf("starting", "syncing", "running")) {
            phase = "stopped"
        }
    }

    /**
     * deadline is a SystemClock.elapsedRealtime value shared by the lock wait and the exit wait.
     * Example: a deadline 5000 ms ahead allows up to 5000 ms for the lock, then destroy, then
     * polling until the old process exits; if it is still alive at the deadline the check throws
     * and action never runs.
     */
    @Throws(InterruptedException::class)
    fun withStopped(deadline: Long, action: () -> Unit) {
        val wait = deadline - SystemClock.elapsedRealtime()
        check(
            wait > 0 && bootLock.tryLock(wait, TimeUnit.MILLISECONDS)
        ) { "The local node has not stopped. Try again shortly." }
        try {
            val previous = process
            if (alive(previous)) previous!!.destroy()
            // Each sleep is clamped to 1..100 ms, so with 250 ms left it sleeps 100, and it never
            // passes zero or a negative value, which Thread.sleep rejects.
            while (
                alive(previous) && SystemClock.elapsedRealtime() < deadline
            ) Thread.sleep((deadline - SystemClock.elapsedRealtime()).coerceIn(1, 100))
            check(!alive(previous)) { "The local node has not stopped. Try again shortly." }
            action()
        } finally {
            bootLock.unlock()
        }
    }

    /**
     * Posts one JSON-RPC 2.0 call and returns its result field, throwing NodeRpcException when
     * error is non-null. The default params are [true] for getblockchaininfo and empty for every
     * other method.
     */
    fun rpc(
        context: Context, method: String,
        params: JSONArray = if (method == "getblockchaininfo") JSONArray().put(true) else JSONArray(),
        wallet: String = ""
    ): Any {
        // Only a fixed set of methods is allowed; wallet methods, and only they, need a wallet name.
        val walletRpc = setOf(
            "getwalletinfo", "listdescriptors", "importdescriptors", "listunspent",
            "listtransactions", "gettransaction", "rescanblockchain"
        )
        require(
            method in walletRpc + setOf(
                "getblockchaininfo", "getnetworkinfo", "stop", "setnetworkactive", "getblockhash",
                "getblockheader", "listwallets", "loadwallet", "unloadwallet", "createwallet",
                "getdescriptorinfo", "gettxout", "testmempoolaccept", "sendrawtransaction"
            )
        )
        // The name must be rst_ followed by 64 lowercase hex characters, so appending it adds no
        // slash or query to the URL path.
        require(
            wallet.isEmpty() || wallet.matches(Regex("rst_[a-f0-9]{64}"))
        )
        require(
            method in walletRpc == wallet.isNotEmpty()
        )
        if (method == "createwallet") {
            require(
                params.getString(0).matches(Regex("rst_[a-f0-9]{64}"))
            )
            // Positions 1, 2 and 5 must be true, 3 an empty string and 4 false. getBoolean and
            // getString throw JSONException on missing entries, which also rejects the call.
            require(
                params.getBoolean(1) && params.getBoolean(2) &&
                    params.getString(3).isEmpty() &&
                    !params.getBoolean(4) && params.getBoolean(5)
            )
            require(params.length() == 6)
        }
        if (method == "loadwallet") {
            require(
                params.length() == 1 &&
                    params.getString(0).matches(Regex("rst_[a-f0-9]{64}"))
            )
        }
        if (method == "unloadwallet") {
            require(
                params.length() == 1 &&
                    params.getString(0).matches(Regex("rst_[a-f0-9]{64}"))
            )
        }
        // Exactly two wpkh xpub descriptors are accepted: index 0 non-internal and index 1
        // internal. Each needs range 0..1999, timestamp 0 and active true.
        if (method == "importdescriptors") {
            val requests = params.getJSONArray(0)
            require(requests.length() == 2)
            for (index in 0 until 2) {
                val request = requests.getJSONObject(index)
                require(
                    request.getString("desc").matches(
                        Regex(
                            "wpkh\\(xpub[1-9A-HJ-NP-Za-km-z]+/[01]/\\*\\)#[a-z0-9]{8}"
                        )
                    )
                )
                require(
                    request.getJSONArray("range").getInt(0) == 0 &&
                        request.getJSONArray("range").getInt(1) == 1999 &&
                        request.getInt("timestamp") == 0 &&
                        request.getBoolean("active") &&
                        request.getBoolean("internal") == (index == 1)
                )
            }
        }
        // The cookie is read again on every call, so a restarted node's new credentials are used;
        // readText throws if the file does not exist yet.
        val cookie = File(directory(context), ".cookie").readText().trim()
        val target =
            "http://127.0.0.1:$PORT/" +
                if (wallet.isEmpty()) "" else "wallet/$wallet"
        val connection = (URL(target).openConnection() as HttpURLConnection)
        try {
            // importdescriptors, rescanblockchain and loadwallet get 30 * 60_000 = 1,800,000 ms to
            // read; all other methods get 15,000 ms, and every connect is limited to 2,000 ms.
            connection.connectTimeout = 2_000; connection.setReadTimeout(
                if (method in setOf("importdescriptors", "rescanblockchain", "loadwallet"))
                    30 * 60_000
                else 15_000
            ); connection.requestMethod = "POST"; connection.doOutput = true
            connection.setRequestProperty(
                "Authorization", "Basic " + Base64.encodeToString(cookie.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            )
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(
                    JSONObject().put("jsonrpc", "2.0").put("id", "android-node")
                        .put("method", method).put("params", params).toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
            // For status 400 and above the body comes from errorStream, so a JSON error object
            // there becomes a NodeRpcException instead of an IOException from inputStream.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val response = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val parsed = JSONObject(response)
            if (!parsed.isNull("error")) {
                val error = parsed.getJSONObject("error")
                throw NodeRpcException(error.optInt("code"), error.optString("message", "Node RPC error"))
            }
            return parsed.get("result")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The in-memory and saved fields are always filled. Chain and network fields are added only
     * when the process is alive and not stopping; an RPC failure leaves those out and sets
     * rpcMessage instead.
     */
    fun status(context: Context): WritableMap = Arguments.createMap().apply {
        putBoolean("available", binary(context).canExecute())
        putString("phase", phase)
        val saved = context.getSharedPreferences("node-status", Context.MODE_PRIVATE)
        // The saved failure shows only while stopped and with no in-memory failure; the else
        // branch yields failure, which is empty there.
        putString("error", failure.ifEmpty { if (phase == "stopped") saved.getString("failure", "") ?: "" else failure })
        (saved.getString("stopReason", "") ?: "")
            .let { reason ->
                putString(
                    "stopReason",
                    if (reason.isNotEmpty() || phase != "stopped" ||
                        !NodeRunState.interrupted(directory(context))
                    ) reason else "interrupted"
                )
            }
        putString("walletNotice", walletNotice)
        putDouble("freeBytes", context.noBackupFilesDir.usableSpace.toDouble())
        if (!alive(process) || phase == "stopping") return@apply
        try {
            val chain = rpc(context, "getblockchaininfo") as JSONObject
            val network = rpc(context, "getnetworkinfo") as JSONObject
            // Replaces the phase put above: starting until wallets are ready, syncing during
            // initial block download, otherwise running.
            putString("phase", when { !walletsReady -> "starting"; chain.getBoolean("initialblockdownload") -> "syncing"; else -> "running" })
            putInt("blocks", chain.getInt("blocks"))
            putInt("headers", chain.getInt("headers"))
            putDouble("progress", chain.getDouble("verificationprogress"))
            putInt("connections", network.getInt("connections"))
            putBoolean("networkActive", network.getBoolean("networkactive"))
            putDouble("blockTime", chain.getDouble("time"))
            putBoolean("pruned", chain.getBoolean("pruned"))
            putString("chain", chain.getString("chain"))
            // A reply without recycling throws JSONException here, so the fields already put
            // remain and rpcMessage is added.
            val retention = chain.getJSONObject("recycling")
            putString("mode", retention.getString("mode"))
            putInt("expiryBlocks", retention.getInt("expiry_blocks"))
            putDouble("blockBytes", chain.getDouble("size_on_disk"))
        } catch (error: Exception) {
            putString("rpcMessage", error.message ?: "Node is starting")
        }
    }
}
