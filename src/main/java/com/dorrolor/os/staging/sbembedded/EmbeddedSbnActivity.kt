/*
 * Shows the SBN feature as a React Native screen that runs on an engine shared across the whole
 * process rather than on the application's own engine. The hosts pair is fetched lazily from
 * SbnProcessHost, and the delegate reads both halves through the two accessors, so every instance
 * renders "SbnFeature" against the same cached hosts.
 */
package com.dorrolor.os.staging.sbembedded

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class EmbeddedSbnActivity : ReactActivity() {
  private val hosts by lazy { SbnProcessHost.get(application) }

  internal val featureNativeHost: ReactNativeHost
    get() = hosts.first

  internal val featureReactHost: ReactHost
    get() = hosts.second

  override fun getMainComponentName(): String = "SbnFeature"

  override fun onCreate(savedInstanceState: Bundle?) {
    // The saved state is ignored so the React surface is always mounted fresh.
    super.onCreate(null)
  }

  /**
   * The anonymous delegate overrides both host getters, so whichever host the framework asks for
   * resolves to the feature's cached pair instead of the application's.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled,
      ) {
        override fun getReactNativeHost(): ReactNativeHost = featureNativeHost

        override fun getReactHost(): ReactHost = featureReactHost
      },
    )
  }
}
