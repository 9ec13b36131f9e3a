/*
 * Builds the app's React Native host and sets up native services once per process. The host
 * combines autolinked packages with the manually listed ones, runs the bundled entry module with
 * developer support off, and uses the new architecture; the reactHost getter calls createReactHost
 * on every read. attachBaseContext installs SplitCompat before anything else runs. onCreate then
 * fixes the release level, loads React Native, notifies Expo lifecycle listeners, and sets up
 * LiveKit only outside the :stitchmanager process.
 */
package com.dorrolor.os.staging

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.dorrolor.os.BuildConfig
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.google.android.play.core.splitcompat.SplitCompat
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        // PackageList supplies the autolinked packages, and apply appends the manual ones to that
        // same list, so they come after every autolinked package.
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked are added manually here.
              add(DorroLorPiPPackage())
              add(DorroLorLaunchPackage())
              add(DorroLorIamKeyPackage())
              add(DorroLorRingtonePackage())
              add(DorroLorCallServicePackage())
              add(DorroLorRichTextInputPackage())
              add(DorroLorRtfWebViewPackage())
              add(DorroLorShareIntentPackage())
              add(DorroLorChatNotificationPackage())
              add(DorroLorDynamicFeaturePackage())
              add(DorroLorPlayBillingPackage())
              add(DorroLorHVChallengePackage())
            }

        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        // Developer support is off whatever the build type, so the bundle is not fetched from a
        // development server.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
      })

  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  // SplitCompat is installed as early as possible so that classes from downloaded dynamic
  // feature modules are visible to the app.
  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    SplitCompat.install(this)
  }

  /**
   * Whether this is the :stitchmanager process, in which LiveKit is not set up.
   */
  private fun isStitchManagerProcess(): Boolean {
    val processId = android.os.Process.myPid()
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // If the activity manager or its process list is missing, or no entry matches this pid,
    // processName is null and the function returns false, so LiveKit gets set up in that case.
    val processName = activityManager?.runningAppProcesses?.firstOrNull { it.pid == processId }?.processName
    return processName?.endsWith(":stitchmanager") == true
  }

  override fun onCreate() {
    super.onCreate()
    // The build's release level "stable" uppercases to "STABLE", so valueOf returns
    // ReleaseLevel.STABLE; the catch also falls back to STABLE, so the result is STABLE either way.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf(BuildConfig.REACT_NATIVE_RELEASE_LEVEL.uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    // React Native is loaded before Expo's create dispatch and before LiveKit setup, so both run
    // with React Native already initialised.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    if (!isStitchManagerProcess()) {
      // LiveKit is given communication audio, the call-style audio type.
      LiveKitReactNative.setup(this, AudioType.CommunicationAudioType())
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Configuration changes go to Expo modules only after the framework has handled them in super.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
