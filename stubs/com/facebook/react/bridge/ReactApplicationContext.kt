// Stand-in for React Native's ReactApplicationContext: the application context shared by the
// native modules, with the current activity, activity result listeners and the modules by name.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
  @Volatile
  var currentActivity: Activity? = null
    private set
  private val listeners = CopyOnWriteArrayList<BaseActivityEventListener>()
  private val modules = LinkedHashMap<String, NativeModule>()

  fun addActivityEventListener(listener: BaseActivityEventListener) {
    listeners.add(listener)
  }

  fun removeActivityEventListener(listener: BaseActivityEventListener) {
    listeners.remove(listener)
  }

  fun addNativeModule(module: NativeModule) {
    modules[module.getName()] = module
  }

  fun getNativeModule(name: String): NativeModule? = modules[name]

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    for (listener in listeners) listener.onActivityResult(activity, requestCode, resultCode, data)
  }

  /** A paused activity stays current; only its destruction clears it. */
  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }
}
