// Stand-in for React Native's ViewManager; this app's packages provide none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
