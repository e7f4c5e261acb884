// Stand-in for React Native's Promise: how a native method answers JS. The caller (the JS side)
// supplies it.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)
}
