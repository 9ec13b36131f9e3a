/*
 * Bridges JavaScript calls to picture-in-picture control on the hosting MainActivity. Call-state
 * flags are written to MainActivity statics first, so they persist even when no activity is
 * attached. Every activity operation is moved onto the UI thread with runOnUiThread. Each
 * promise-returning method resolves false instead of rejecting when there is no current
 * MainActivity or the device is below Android O. Only an exception thrown while entering
 * picture-in-picture rejects.
 */
package com.dorrolor.os.staging

import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DorroLorPiPModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "DorroLorPiP"

    @ReactMethod
    fun setConnectedVideoCallActive(active: Boolean, cameraWanted: Boolean) {
        // The flags are stored before the activity lookup, so they are kept even if the early
        // return below fires.
        MainActivity.setDorroLorConnectedVideoCallActive(active)
        MainActivity.setDorroLorCameraWanted(cameraWanted)
        val activity = reactApplicationContext.currentActivity as? MainActivity ?: return
        activity.runOnUiThread { activity.updateDorroLorPictureInPictureEligibility() }
    }

    @ReactMethod
    fun setCallFullScreen(enabled: Boolean, promise: Promise) {
        val activity = reactApplicationContext.currentActivity as? MainActivity ?: run {
            promise.resolve(false)
            return
        }
        activity.runOnUiThread {
            activity.setDorroLorCallFullScreen(enabled)
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun isInPictureInPicture(promise: Promise) {
        val activity = reactApplicationContext.currentActivity as? MainActivity ?: run {
            promise.resolve(false)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.resolve(false)
            return
        }
        // isInPictureInPictureMode is read on the UI thread, so the promise settles asynchronously
        // after this method returns.
        activity.runOnUiThread { promise.resolve(activity.isInPictureInPictureMode) }
    }

    @ReactMethod
    fun enterPictureInPicture(promise: Promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.resolve(false)
            return
        }

        val activity = reactApplicationContext.currentActivity as? MainActivity ?: run {
            promise.resolve(false)
            return
        }

        activity.runOnUiThread {
            try {
                promise.resolve(activity.enterDorroLorPictureInPicture())
            } catch (error: Exception) {
                promise.reject("DORROLOR_PIP_FAILED", error)
            }
        }
    }
}
