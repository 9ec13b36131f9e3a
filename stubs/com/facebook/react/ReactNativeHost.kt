/*
 * Stand-ins for React Native's ReactNativeHost, ReactApplication, ReactPackage, PackageList and
 * ReactNativeApplicationEntryPoint. PackageList holds the autolinked packages, none here, since
 * no autolinked library is built. loadReactNative records that it ran; no native library loads.
 */
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  abstract fun getUseDeveloperSupport(): Boolean

  open fun getJSMainModuleName(): String = "index.android"

  open fun getBundleAssetName(): String? = "index.android.bundle"
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

class PackageList(@Suppress("UNUSED_PARAMETER") host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  var loadedContext: Context? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedContext = context
  }
}
