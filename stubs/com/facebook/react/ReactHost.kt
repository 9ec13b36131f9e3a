/*
 * Stand-in for React Native's ReactHost: one ReactApplicationContext with the native modules and
 * view managers of its host's packages, created when first needed, and the activity lifecycle that
 * React Native passes on to that context. No JavaScript engine is started.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactHost(context: Context, private val nativeHost: ReactNativeHost) {
  val reactContext = ReactApplicationContext(context)

  private val packages by lazy { nativeHost.getPackages() }

  val nativeModules: List<NativeModule> by lazy {
    packages.flatMap { it.createNativeModules(reactContext) }.onEach { it.initialize() }
  }

  val viewManagers: List<ViewManager<*, *>> by lazy { packages.flatMap { it.createViewManagers(reactContext) } }

  fun onHostResume(activity: Activity) {
    nativeModules
    reactContext.onHostResume(activity)
  }

  fun onHostPause(activity: Activity) {
    reactContext.onHostPause(activity)
  }

  fun onHostDestroy(activity: Activity) {
    reactContext.onHostDestroy(activity)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    reactContext.onActivityResult(activity, requestCode, resultCode, data)
  }
}
