/*
 * Exposes a local node to JavaScript as the React Native module "FullNode": starting, rebuilding,
 * stopping and deleting it, sending wallet RPC calls, reading its logs, and loading or saving one
 * public script index file per account. File work, status, deletion and diagnostics run in order
 * on one single-thread executor, while wallet RPC runs on its own two-thread pool. State shared
 * with the node service lives on the FullNode object (process, phase, deleting, walletsReady,
 * lifecycleEpoch). start and rebuild check that state before sending intents to FullNodeService,
 * and deleteData changes it under the FullNode lock. Each bridged method reports through its
 * Promise, rejecting with an E_ code.
 */
package org.obvilix.wallet

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.AtomicFile
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import org.json.JSONObject

class FullNodeModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Serializes index loads and saves, status, deletion and log reads, so a save and a load for the
   * same account never overlap.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Wallet RPC gets its own two threads, so one slow call neither blocks a second nor queues
   * behind file work on worker.
   */
  private val rpcWorker = Executors.newFixedThreadPool(2)
  override fun getName() = "FullNode"

  private fun publicIndexFile(account: String): java.io.File {
    // Regex.matches must match the whole string, so the account is exactly 64 lowercase hex
    // characters and cannot add path segments. A failed require throws, and callers turn that into
    // a rejection.
    require(Regex("[a-f0-9]{64}").matches(account))
    return java.io.File(context.noBackupFilesDir, "public-script-index-v1/$account.json")
  }

  @ReactMethod
  fun loadPublicScriptIndex(account: String, promise: Promise) {
    worker.execute {
      try {
        val file = publicIndexFile(account)
        // A missing index is not an error and resolves null.
        if (!RecoveryMetadata.exists(file)) {
          promise.resolve(null)
        } else {
          // The size check counts bytes on the file channel and caps the read at 1,000,000 bytes.
          val text = AtomicFile(file).openRead().use { input ->
            require(input.channel.size() <= 1_000_000)
            input.bufferedReader().readText()
          }
          promise.resolve(text)
        }
      } catch (error: Exception) {
        promise.reject("E_PUBLIC_INDEX", error)
      }
    }
  }

  @ReactMethod
  fun savePublicScriptIndex(account: String, value: String, promise: Promise) {
    worker.execute {
      try {
        val file = publicIndexFile(account)
        // This cap counts UTF-16 characters, not bytes.
        require(value.length <= 1_000_000)
        val root = JSONObject(value)
        // The top-level keys must be exactly these three, with no extras.
        require(root.keys().asSequence().toSet() == setOf("version", "account", "entries"))
        require(root.getInt("version") == 1 && root.getString("account") == account)
        val entries = root.getJSONArray("entries")
        // 4,000 entries fill 2 change values × 2,000 indexes. Slots are change*2000+index, which
        // ranges 0..3999, so with the duplicate check below every pair appears exactly once. For
        // example, change 1, index 5 gives slot 2005.
        require(entries.length() == 4_000)
        val scripts = HashSet<String>()
        val slots = HashSet<Int>()
        // Matches a 44-character lowercase hex string that starts with 0014.
        val script = Regex("0014[a-f0-9]{40}")
        for (i in 0 until entries.length()) {
          val entry = entries.getJSONArray(i)
          require(entry.length() == 3)
          val hash = entry.getString(0)
          val change = entry.getInt(1)
          val index = entry.getInt(2)
          require(script.matches(hash) && change in 0..1 && index in 0 until 2_000)
          // HashSet.add returns false on a repeat, so a duplicate script or slot rejects the whole
          // save before anything is written.
          require(scripts.add(hash) && slots.add(change * 2_000 + index))
        }
        RecoveryMetadata.write(file, root)
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("E_PUBLIC_INDEX", error)
      }
    }
  }

  @ReactMethod
  fun status(promise: Promise) {
    worker.execute {
      try { promise.resolve(FullNode.status(context)) } catch (exception: Exception) { promise.reject("E_NODE_STATUS", exception) }
    }
  }

  @ReactMethod
  fun walletRpc(method: String, paramsJson: String, wallet: String, promise: Promise) {
    rpcWorker.execute {
      try {
        // Calls are refused unless the process is alive, not stopping, and the wallets are marked
        // ready.
        if (!FullNode.alive(FullNode.process) || FullNode.phase == "stopping" || !FullNode.walletsReady) {
          throw IllegalStateException("로컬 노드와 공개키 지갑 준비가 완료된 후 다시 시도하세요.")
        }
        require(paramsJson.length <= 800_000)
        require(method !in setOf("stop", "setnetworkactive", "unloadwallet"))
        val params = org.json.JSONArray(paramsJson)
        // With no wallet given, loadwallet and createwallet take the name from params[0] (or "" if
        // absent) for the issue check only. The RPC itself still receives the original wallet
        // argument.
        val requestedWallet = wallet.ifEmpty {
          if (method in setOf("loadwallet", "createwallet")) params.optString(0) else ""
        }
        // A recorded issue for this wallet name blocks the call and uses the issue text as the
        // error message.
        FullNode.walletIssues[requestedWallet]?.let { throw IllegalStateException(it) }
        val result = FullNode.rpc(context, method, params, wallet)
        // getwalletinfo results are extended with this module's extra fields when they are
        // available.
        if (method == "getwalletinfo" && result is JSONObject && FullNode.rebuiltDescriptors.has(wallet)) {
          result.put("android_rebuilt_descriptors", FullNode.rebuiltDescriptors.getJSONArray(wallet))
        }
        if (method == "getwalletinfo" && result is JSONObject && FullNode.scanEpoch.isNotEmpty()) {
          result.put("android_scan_epoch", FullNode.scanEpoch)
        }
        // The result is wrapped as {"result": ...} and returned as a JSON string.
        promise.resolve(JSONObject().put("result", result).toString())
      } catch (exception: Exception) {
        promise.reject("E_LOCAL_RPC", exception)
      }
    }
  }

  @ReactMethod
  fun start(promise: Promise) {
    // Runs on the bridge thread, not on worker.
    try {
      if (FullNode.deleting) throw IllegalStateException("Local node data deletion is in progress.")
      if (context.currentActivity == null) throw IllegalStateException("Open the app to start the node.")
      if (!FullNode.binary(context).canExecute()) throw IllegalStateException("Native node is not packaged in this APK.")
      FullNode.requestStart {
        // Tags the intent with the current lifecycleEpoch, which deleteData increments.
        val intent = Intent(context, FullNodeService::class.java).putExtra("epoch", FullNode.lifecycleEpoch.get())
        // From API 26, a service started for foreground work must be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
      }
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("E_NODE_START", exception)
    }
  }

  @ReactMethod
  fun rebuild(promise: Promise) {
    try {
      if (FullNode.deleting) throw IllegalStateException("Local node data deletion is in progress.")
      if (context.currentActivity == null) throw IllegalStateException("Open the app first.")
      // A rebuild is allowed only from a fully stopped node, and it differs from start only by the
      // rebuild extra.
      if (FullNode.alive(FullNode.process) || FullNode.phase in setOf("starting", "stopping")) {
        throw IllegalStateException("먼저 노드를 중지하세요.")
      }
      FullNode.requestStart {
        val intent = Intent(context, FullNodeService::class.java)
          .putExtra("rebuild", true).putExtra("epoch", FullNode.lifecycleEpoch.get())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
      }
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("E_NODE_REBUILD", exception)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      // With no process and no start in progress, nothing is sent and the call still resolves.
      if (FullNode.process != null || FullNode.phase == "starting") {
        context.startService(Intent(context, FullNodeService::class.java).setAction("stop"))
      }
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("E_NODE_STOP", exception)
    }
  }

  @ReactMethod
  fun deleteData(promise: Promise) {
    // Uses the monotonic elapsed clock and is taken before the lock, so the 30 s budget covers the
    // whole deletion.
    val deadline = SystemClock.elapsedRealtime() + 30_000L
    // Checking and setting deleting under one lock lets only one of two concurrent calls proceed;
    // the other is rejected.
    synchronized(FullNode) {
      if (FullNode.deleting) {
        promise.reject("E_NODE_DELETE", "Local node data deletion is in progress.")
        return
      }
      FullNode.deleting = true
      FullNode.lifecycleEpoch.incrementAndGet()
      FullNode.walletsReady = false
    }
    try {
      context.stopService(Intent(context, FullNodeService::class.java))
    } catch (exception: Exception) {
      // Clears the flag, because otherwise start and rebuild would stay blocked after a failed
      // stop request.
      FullNode.deleting = false
      promise.reject("E_NODE_DELETE", exception)
      return
    }
    worker.execute {
      try {
        FullNode.withStopped(deadline) {
          NodeDataDeletion.erase(context.noBackupFilesDir)
          FullNode.process = null
          FullNode.rebuiltDescriptors = JSONObject()
          FullNode.scanEpoch = ""
          FullNode.walletNotice = ""
          FullNode.walletIssues = emptyMap()
          FullNode.failure = ""
          FullNode.phase = "stopped"
          // commit writes synchronously, so the preferences are cleared before the promise
          // resolves.
          context.getSharedPreferences("node-status", Context.MODE_PRIVATE).edit().clear().commit()
        }
        promise.resolve(null)
      } catch (exception: Exception) {
        promise.reject("E_NODE_DELETE", exception)
      } finally {
        // Cleared on success and on failure alike.
        FullNode.deleting = false
      }
    }
  }

  @ReactMethod
  fun diagnostics(promise: Promise) {
    worker.execute {
      try {
        val directory = FullNode.directory(context)
        // Returns the last 12,000 bytes at most. A 50,000-byte log seeks to 38,000 and reads
        // 12,000 bytes, while a 5,000-byte log seeks to 0 and reads all of it.
        fun tail(name: String): String {
          val file = java.io.File(directory, name)
          return if (!file.exists()) "$name: no log" else RandomAccessFile(file, "r").use { log ->
            log.seek((log.length() - 12_000L).coerceAtLeast(0))
            val bytes = ByteArray((log.length() - log.filePointer).toInt())
            log.readFully(bytes)
            "$name:\n${String(bytes)}"
          }
        }
        promise.resolve(listOf("android-console.log", "debug.log").joinToString("\n") { tail(it) })
      } catch (exception: Exception) {
        promise.reject("E_NODE_LOG", exception)
      }
    }
  }

  override fun invalidate() {
    // shutdown lets queued tasks finish but rejects new ones.
    worker.shutdown()
    rpcWorker.shutdown()
    super.invalidate()
  }
}
