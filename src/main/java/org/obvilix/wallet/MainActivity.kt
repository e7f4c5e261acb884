/*
 * Hosts the React Native root component "ObvilixWallet" in a single activity and uses the default
 * delegate, with Fabric set by the new-architecture entry point.
 */
package org.obvilix.wallet

import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String {
    return "ObvilixWallet"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so the window is secure before any content appears, which blocks
    // screenshots and screen recording.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    super.onCreate(savedInstanceState)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled)
  }
}
