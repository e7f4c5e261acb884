// Stand-in for React Native's BaseActivityEventListener: receives the activity's results.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

abstract class BaseActivityEventListener {
  open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
