// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric renders the app.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = true
}
