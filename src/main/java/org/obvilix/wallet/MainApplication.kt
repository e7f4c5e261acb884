/*
 * Sets up the React Native host for the app and loads React Native at startup. The host's package
 * list is the autolinked packages plus two added by hand, and the JS bundle module is "index".
 */
package org.obvilix.wallet

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost by lazy {
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): ArrayList<ReactPackage> {
        return PackageList(this@MainApplication).packages.apply {
          // Packages added by hand here are not in the autolinked PackageList.
          add(WalletSecurityPackage())
          add(FullNodePackage())
        }
      }
      override fun getJSMainModuleName(): String = "index"
      /**
       * Developer support is off, so the app loads its bundle without the dev server tools.
       */
      override fun getUseDeveloperSupport(): Boolean = false
    }
  }
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(applicationContext, reactNativeHost)
  }
  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
