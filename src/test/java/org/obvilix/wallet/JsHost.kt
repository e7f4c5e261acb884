package org.obvilix.wallet

import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import java.io.File
import java.util.concurrent.CountDownLatch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the parts around the app under Robolectric: the JS side (modules by name, promises) and
 * the Android parts Robolectric leaves out (the package installer placing the node binary, and
 * the system delivering service intents).
 */
class JsHost(private val activity: MainActivity) {
    private val app: Application = activity.application
    private var service: ServiceController<FullNodeService>? = null
    private var startId = 0

    fun <T : NativeModule> module(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return (app as MainApplication).reactHost.currentReactContext!!.getNativeModule(name) as T
    }

    /** Installs the node stand-in where FullNode.binary looks, as an APK install would. */
    fun installNode() {
        val libraries = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        app.applicationInfo.nativeLibraryDir = libraries.path
        File("stubs/libresatoshi_node.py").copyTo(FullNode.binary(app), overwrite = true)
        check(FullNode.binary(app).setExecutable(true))
    }

    /** Runs the main looper and hands recorded service intents to FullNodeService, as Android does. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        destroyIfStoppedBySelf()
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedService
            val stopped = shadow.nextStoppedService
            if (started == null && stopped == null) break
            if (started != null) {
                val controller = service ?: Robolectric.buildService(FullNodeService::class.java, started).create()
                service = controller
                controller.withIntent(started).startCommand(0, ++startId)
            }
            if (stopped != null) destroyService()
            shadowOf(Looper.getMainLooper()).idle()
        }
        destroyIfStoppedBySelf()
    }

    /** A service that stopped itself is destroyed before it could take another intent. */
    private fun destroyIfStoppedBySelf() {
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) destroyService()
    }

    val serviceRunning get() = service != null

    private fun destroyService() {
        service?.destroy()
        service = null
    }

    /** Waits until condition holds, pumping meanwhile; fails after 30 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            pump()
            Thread.sleep(20)
        }
    }

    /** A JS promise: resolve keeps the value, reject keeps the code and message. */
    class Call : Promise {
        private val done = CountDownLatch(1)
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun resolve(value: Any?) { this.value = value; done.countDown() }

        override fun reject(code: String, message: String?) { this.code = code; this.message = message; done.countDown() }

        override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)

        val settled get() = done.count == 0L
    }

    /** Calls a module method with a fresh promise and waits for it to settle. */
    fun call(body: (Call) -> Unit): Call = settle(Call().also(body))

    fun settle(call: Call): Call = call.also { waitFor("a promise") { call.settled } }

    fun status(node: FullNodeModule): Map<String, Any?> =
        (call { node.status(it) }.value as com.facebook.react.bridge.WritableMap).toHashMap()
}
