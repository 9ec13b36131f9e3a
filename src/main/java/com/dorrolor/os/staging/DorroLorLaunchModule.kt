/*
 * Exposes a DorroLorLaunch JavaScript method that hides MainActivity's native launch overlay on
 * the UI thread; it does nothing when the current activity is missing or is not a MainActivity.
 */
package com.dorrolor.os.staging

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DorroLorLaunchModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "DorroLorLaunch"

  @ReactMethod
  fun dismiss() {
    val activity = reactApplicationContext.currentActivity as? MainActivity ?: return
    activity.runOnUiThread {
      activity.dismissDorroLorNativeLaunchOverlay()
    }
  }
}
