// Stand-in for the ReactNativeApplicationEntryPoint that React Native's build tooling generates.
// The real one loads React Native's native libraries, which do not exist on the JVM.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
