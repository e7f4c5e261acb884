// Stand-in for React Native's ReactHost (no JS engine runs here): it creates one
// ReactApplicationContext with every package's native modules, tracks the current activity,
// forwards activity results, and invalidates the modules when the activity is destroyed.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val nativeHost: ReactNativeHost) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    for (reactPackage in nativeHost.getPackages()) {
      for (module in reactPackage.createNativeModules(reactContext)) reactContext.addNativeModule(module)
    }
    currentReactContext = reactContext
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.onHostResume(activity)
  }

  fun onHostPause(activity: Activity) {
    currentReactContext?.onHostPause(activity)
  }

  fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    currentReactContext = null
    reactContext.onHostDestroy()
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }
}
