// Stand-in for React Native's WritableMap, backed by a plain map instead of a native one.
package com.facebook.react.bridge

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) = values.put(key, value).let { }

  fun putInt(key: String, value: Int) = values.put(key, value).let { }

  fun putDouble(key: String, value: Double) = values.put(key, value).let { }

  fun putString(key: String, value: String?) = values.put(key, value).let { }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
