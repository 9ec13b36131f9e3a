/*
 * Lazily creates and caches the host pair for the whole process that runs the StitchManager
 * feature bundle apart from the main app's engine. get is synchronized and returns the cached pair
 * when both fields are set. Otherwise it builds a DefaultReactNativeHost for the feature entry,
 * wraps it, derives the ReactHost from the wrapper and stores both, so every later caller gets
 * identical instances.
 */
package com.dorrolor.os.staging.stitchmanagerembedded

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.dorrolor.os.staging.DorroLorPlayBillingPackage
import expo.modules.ReactNativeHostWrapper
import java.util.ArrayList

internal object StitchManagerProcessHost {
  private var nativeHost: ReactNativeHost? = null
  private var reactHost: ReactHost? = null

  @Synchronized
  fun get(application: Application): Pair<ReactNativeHost, ReactHost> {
    val existingNative = nativeHost
    val existingHost = reactHost
    if (existingNative != null && existingHost != null) {
      return existingNative to existingHost
    }

    val baseNativeHost =
      object : DefaultReactNativeHost(application) {
        override val isNewArchEnabled: Boolean = true

        override fun getPackages(): ArrayList<ReactPackage> {
          val packages = PackageList(this).packages
          packages.add(EmbeddedStitchManagerBridgePackage())
          // Besides the autolinked packages and the feature bridge, this engine also registers
          // DorroLorPlayBillingPackage, so its modules are reachable from this bundle's
          // JavaScript too.
          packages.add(DorroLorPlayBillingPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "features/stitchmanager/featureEntry"

        override fun getUseDeveloperSupport(): Boolean = false

        override fun getBundleAssetName(): String = "stitchmanager.android.bundle"
      }
    // Wrap the base host and build the ReactHost from the wrapper.
    val nativeHost = ReactNativeHostWrapper(application, baseNativeHost)
    val host = ReactNativeHostWrapper.createReactHost(application.applicationContext, nativeHost)
    this.nativeHost = nativeHost
    this.reactHost = host
    return nativeHost to host
  }
}
