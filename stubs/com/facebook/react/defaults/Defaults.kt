/*
 * Stand-ins for React Native's DefaultNewArchitectureEntryPoint, DefaultReactNativeHost and
 * DefaultReactActivityDelegate.
 */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /**
   * This stub always gives true, while React Native's flag stays false until load enables Fabric.
   */
  @JvmStatic val fabricEnabled: Boolean
    get() = true
}

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String?,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
