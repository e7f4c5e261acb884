// Stand-in for React Native's ReactActivityDelegate: starts the application's React host and
// passes the activity's resume, destroy and results on to it.
package com.facebook.react

import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.start()

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)
}
