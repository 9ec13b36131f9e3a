/*
 * Builds the React Native host pair that runs the SBN feature bundle apart from the main app, and
 * keeps it for the rest of the process. On a miss, get configures a DefaultReactNativeHost for the
 * feature entry and wraps it. It then derives the ReactHost from the wrapper and stores both
 * before returning them.
 */
package com.dorrolor.os.staging.sbembedded

import android.app.Application
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import expo.modules.ReactNativeHostWrapper
import java.util.ArrayList

/**
 * Process-wide cached JS host for the SBN feature; created once and reused afterwards.
 */
internal object SbnProcessHost {
  private var nativeHost: ReactNativeHost? = null
  private var reactHost: ReactHost? = null

  @Synchronized
  fun get(application: Application): Pair<ReactNativeHost, ReactHost> {
    val existingNative = nativeHost
    val existingHost = reactHost
    // Both fields are assigned together inside this synchronized method, so callers get either a
    // full cached pair or a fresh build.
    if (existingNative != null && existingHost != null) {
      return existingNative to existingHost
    }

    val baseNativeHost =
      object : DefaultReactNativeHost(application) {
        override val isNewArchEnabled: Boolean = true

        override fun getPackages(): ArrayList<ReactPackage> {
          // Autolinked packages come first and the feature bridge package is appended, which makes
          // the bridge module callable from this bundle's JavaScript.
          val packages = PackageList(this).packages
          packages.add(EmbeddedSbnBridgePackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "features/sbn/featureEntry"

        // With developer support off, the engine loads the bundled "sbn.android.bundle" asset
        // instead of contacting a dev server.
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getBundleAssetName(): String = "sbn.android.bundle"
      }
    // Wrap the base host and build the ReactHost from the wrapper.
    val nativeHost = ReactNativeHostWrapper(application, baseNativeHost)
    val host = ReactNativeHostWrapper.createReactHost(application.applicationContext, nativeHost)
    this.nativeHost = nativeHost
    this.reactHost = host
    return nativeHost to host
  }
}
