/*
 * Shows the StitchManager feature as a React Native screen backed by its own engine for the whole
 * process rather than the application's. The hosts pair comes lazily from
 * StitchManagerProcessHost, and the delegate returned by createReactActivityDelegate overrides
 * both host getters to return that pair, so repeated launches reuse one loaded bundle.
 */
package com.dorrolor.os.staging.stitchmanagerembedded

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class EmbeddedStitchManagerActivity : ReactActivity() {
  /**
   * Resolved on first access and then kept for the life of this activity instance.
   */
  private val hosts by lazy { StitchManagerProcessHost.get(application) }

  internal val featureNativeHost: ReactNativeHost
    get() = hosts.first

  internal val featureReactHost: ReactHost
    get() = hosts.second

  override fun getMainComponentName(): String = "StitchManagerFeature"

  override fun onCreate(savedInstanceState: Bundle?) {
    // Mount the feature React surface with onCreate(null), never restoring the
    // previous view-tree state.
    super.onCreate(null)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        // Fabric follows the new-architecture entry point flag.
        DefaultNewArchitectureEntryPoint.fabricEnabled,
      ) {
        override fun getReactNativeHost(): ReactNativeHost = featureNativeHost

        override fun getReactHost(): ReactHost = featureReactHost
      },
    )
  }
}
