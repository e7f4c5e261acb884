// Stand-in for React Native's WritableMap, backed by a plain map instead of a native one.
package com.facebook.react.bridge

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
