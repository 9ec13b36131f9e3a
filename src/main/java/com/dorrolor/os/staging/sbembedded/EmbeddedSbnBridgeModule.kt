/*
 * Sends the user from the embedded SBN feature back to the main activity through a
 * "feature-return" deep link that carries a target and a JSON payload. Each React method builds
 * the link and aims it explicitly at MainActivity in this package. It then starts it from the
 * current activity when one exists and resolves with true, and any throwable becomes a rejection
 * with a method-specific code.
 */
package com.dorrolor.os.staging.sbembedded

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class EmbeddedSbnBridgeModule(
  context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "SbnFeatureBridge"

  /**
   * Behaves like openBaseRoute with target "services" and an empty JSON object as payload, but
   * rejects under its own error code.
   */
  @ReactMethod
  fun closeFeature(
    promise: Promise,
  ) {
    try {
      val returnUri =
        Uri.Builder()
          .scheme(coreLinkScheme)
          .authority("feature-return")
          .appendQueryParameter("target", "services")
          .appendQueryParameter("payload", "{}")
          .build()
      val intent =
        Intent(Intent.ACTION_VIEW, returnUri).apply {
          setClassName(reactApplicationContext.packageName, "com.dorrolor.os.staging.MainActivity")
          // SINGLE_TOP with REORDER_TO_FRONT moves an existing MainActivity to the top and
          // delivers the link to it rather than stacking a second copy.
          addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
      val activity = reactApplicationContext.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, so it is
        // added only on this path.
        reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(true)
    } catch (throwable: Throwable) {
      promise.reject("SERVICE_CLOSE_TO_CORE_FAILED", throwable.message, throwable)
    }
  }

  @ReactMethod
  fun openBaseRoute(
    target: String,
    payloadJson: String,
    promise: Promise,
  ) {
    try {
      // appendQueryParameter percent-encodes each value, so a payload such as {"id":1} arrives as
      // one intact parameter.
      val returnUri =
        Uri.Builder()
          .scheme(coreLinkScheme)
          .authority("feature-return")
          .appendQueryParameter("target", target)
          .appendQueryParameter("payload", payloadJson)
          .build()
      val intent =
        Intent(Intent.ACTION_VIEW, returnUri).apply {
          setClassName(reactApplicationContext.packageName, "com.dorrolor.os.staging.MainActivity")
          addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
      val activity = reactApplicationContext.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(true)
    } catch (throwable: Throwable) {
      promise.reject("SBN_RETURN_FAILED", throwable.message, throwable)
    }
  }

  /**
   * A package name ending in ".staging" yields "structappstaging"; any other package name yields
   * "dorrolor".
   */
  private val coreLinkScheme: String
    get() =
      if (reactApplicationContext.packageName.endsWith(".staging")) {
        "structappstaging"
      } else {
        "dorrolor"
      }
}
