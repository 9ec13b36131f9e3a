/*
 * The app's launcher activity, hosting the React Native surface. It covers its content with a
 * native launch overlay until JavaScript dismisses it, keeps the newest launching intent (call
 * extras, share payloads and the feature-return deep link) as its intent, and controls
 * picture-in-picture, full-screen and lock-screen presentation for calls. The companion holds the
 * call flags that the native modules write even while no activity exists.
 */
package com.dorrolor.os.staging

import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dorrolor.os.R
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import java.lang.ref.WeakReference

class MainActivity : ReactActivity() {
  private var nativeLaunchOverlay: View? = null

  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash theme from the manifest gives way to the app theme, and the saved state is
    // ignored so the React surface is always mounted fresh.
    setTheme(R.style.AppTheme)
    super.onCreate(null)
    currentInstance = WeakReference(this)
    nativeLaunchOverlay = ImageView(this).apply {
      setImageResource(R.drawable.dorrolor_native_launch)
      scaleType = ImageView.ScaleType.CENTER
    }
    addContentView(
      nativeLaunchOverlay,
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )
    updateDorroLorPictureInPictureEligibility()
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled),
    )
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
  }

  override fun onDestroy() {
    if (currentInstance?.get() === this) currentInstance = null
    super.onDestroy()
  }

  fun dismissDorroLorNativeLaunchOverlay() {
    val overlay = nativeLaunchOverlay ?: return
    (overlay.parent as? ViewGroup)?.removeView(overlay)
    nativeLaunchOverlay = null
  }

  private fun pictureInPictureEligible(): Boolean =
    connectedVideoCallActive && DorroLorCallService.foregroundRunning

  fun updateDorroLorPictureInPictureEligibility() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val params = PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      params.setAutoEnterEnabled(pictureInPictureEligible())
    }
    setPictureInPictureParams(params.build())
  }

  fun enterDorroLorPictureInPicture(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !pictureInPictureEligible()) return false
    return enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
  }

  fun setDorroLorCallFullScreen(enabled: Boolean) {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (enabled) {
      controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
      controller.show(WindowInsetsCompat.Type.systemBars())
    }
  }

  fun setDorroLorLockScreenPresentation(enabled: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(enabled)
      setTurnScreenOn(enabled)
    }
    val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    if (enabled) window.addFlags(flags) else window.clearFlags(flags)
  }

  companion object {
    @Volatile var currentInstance: WeakReference<MainActivity>? = null
    @Volatile private var connectedVideoCallActive = false
    @Volatile private var cameraWanted = false
    @Volatile var dorroLorActiveCallPresentation = false
    @Volatile var dorroLorActiveCallId = ""

    val dorroLorCameraWanted: Boolean
      get() = cameraWanted

    fun setDorroLorConnectedVideoCallActive(active: Boolean) {
      connectedVideoCallActive = active
    }

    fun setDorroLorCameraWanted(wanted: Boolean) {
      cameraWanted = wanted
    }
  }
}
