/*
 * Lets the StitchManager feature's JavaScript return to the main activity through a
 * "feature-return" deep link with the "structappstaging" scheme. closeFeature calls openBaseRoute
 * with target "services" and an empty JSON payload, so both take the same launch path and the same
 * rejection code.
 */
package com.dorrolor.os.staging.stitchmanagerembedded

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class EmbeddedStitchManagerBridgeModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "StitchManagerFeatureBridge"

  @ReactMethod
  fun closeFeature(promise: Promise) {
    openBaseRoute("services", "{}", promise)
  }

  @ReactMethod
  fun openBaseRoute(target: String, payloadJson: String, promise: Promise) {
    try {
      val returnUri =
        Uri.Builder()
          .scheme("structappstaging")
          .authority("feature-return")
          .appendQueryParameter("target", target)
          .appendQueryParameter("payload", payloadJson)
          .build()

      val intent =
        Intent(Intent.ACTION_VIEW, returnUri).apply {
          setClassName(reactApplicationContext.packageName, "com.dorrolor.os.staging.MainActivity")
          addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
      // Launching from the current activity keeps the existing task; without one, the application
      // context needs FLAG_ACTIVITY_NEW_TASK.
      val activity = reactApplicationContext.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      // Resolving with true only means startActivity returned without throwing; it does not
      // confirm that MainActivity handled the link.
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("STITCH_MANAGER_RETURN_FAILED", error.message, error)
    }
  }

}
