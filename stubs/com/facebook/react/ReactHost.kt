// Stand-in for React Native's ReactHost (no JS engine runs here): it creates one
// ReactApplicationContext with every package's native modules, which live as long as the React
// instance, tracks the current activity and forwards activity results.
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

  fun onHostDestroy(activity: Activity) {
    currentReactContext?.onHostDestroy(activity)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }
}
