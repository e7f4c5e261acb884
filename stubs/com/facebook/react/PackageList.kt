// Stand-in for the PackageList that React Native's autolinking generates in a real build. No
// autolinked native library is part of this build, so the list starts empty.
package com.facebook.react

import android.app.Application

class PackageList(val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
