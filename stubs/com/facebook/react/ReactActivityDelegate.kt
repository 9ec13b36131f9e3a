/*
 * Stand-in for React Native's ReactActivityDelegate: mounts a plain root view for the React surface
 * and reports the activity's lifecycle and results to its ReactHost. No JavaScript is rendered.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  open fun getReactNativeHost(): ReactNativeHost = (activity.application as ReactApplication).reactNativeHost

  open fun getReactHost(): ReactHost? = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    activity.setContentView(FrameLayout(activity))
  }

  open fun onResume() {
    getReactHost()?.onHostResume(activity)
  }

  open fun onPause() {
    getReactHost()?.onHostPause(activity)
  }

  open fun onDestroy() {
    getReactHost()?.onHostDestroy(activity)
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    getReactHost()?.onActivityResult(activity, requestCode, resultCode, data)
  }
}
