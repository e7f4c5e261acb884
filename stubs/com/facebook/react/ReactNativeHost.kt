// Stand-in for React Native's ReactNativeHost: the application's list of packages.
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean
}
