/*
 * Lets JavaScript choose, preview and save the ringtone used for incoming calls, and opens the
 * system settings screens for full-screen and chat notifications. The chosen mode, URI and title
 * go into a private shared-preferences file whose name and keys sit in the companion, public so
 * other code can read them. Previews keep one Ringtone in activeRingtone, and every play or stop
 * releases the previous one first. Picking takes two steps: pickRingtone parks its promise in
 * pickerPromise and launches the system picker, and the listener registered in init settles that
 * promise when the activity result arrives.
 */
package com.dorrolor.os.staging

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class DorroLorRingtoneModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Only the ringtone started by playDefaultRingtone or playRingtone; stopActiveRingtone stops it
   * and resets it to null so two previews never overlap.
   */
  private var activeRingtone: Ringtone? = null
  /**
   * Holds the caller of an open picker until onActivityResult settles it; while it is non-null, a
   * second pickRingtone is rejected.
   */
  private var pickerPromise: Promise? = null

  override fun getName(): String = "DorroLorRingtone"

  @ReactMethod
  fun setIncomingRingtonePreference(mode: String?, uriString: String?, title: String?, promise: Promise) {
    try {
      // Any mode other than vibrate, in any letter case and including null, is stored as custom;
      // for example "VIBRATE" becomes "vibrate" and "silent" becomes "custom".
      val nextMode = when ((mode ?: "custom").lowercase()) {
        "vibrate" -> "vibrate"
        else -> "custom"
      }

      // A null URI is stored as an empty string, so the key is always written.
      val nextUri = uriString.orEmpty()
      val nextTitle = title ?: "DorroLor ringtone"

      saveIncomingPreference(nextMode, nextUri, nextTitle)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("RINGTONE_PREF_FAILED", error.message, error)
    }
  }

  /**
   * Both the JS setter and the picker result call this, so both paths write the same three keys;
   * apply() writes to disk in the background, so the promise can resolve before the file is saved.
   */
  private fun saveIncomingPreference(mode: String, uriString: String, title: String) {
    reactContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_MODE, mode)
      .putString(KEY_URI, uriString)
      .putString(KEY_TITLE, title)
      .apply()
  }

  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    try {
      // Below Android 14 there is no canUseFullScreenIntent to ask, so this reports true without
      // checking.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(true)
        return
      }

      val notificationManager =
        reactContext.getSystemService(NotificationManager::class.java)
      // A missing NotificationManager counts as false, not as an error.
      promise.resolve(notificationManager?.canUseFullScreenIntent() == true)
    } catch (error: Exception) {
      promise.reject("FULL_SCREEN_CHECK_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun openFullScreenIntentSettings(promise: Promise) {
    try {
      // Below Android 14 there is no such settings screen, so the call succeeds without opening
      // anything.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(true)
        return
      }

      val activity = reactApplicationContext.currentActivity
        ?: return promise.reject("NO_ACTIVITY", "No active Android activity")

      val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
        // The package: URI limits the settings screen to this app.
        data = Uri.parse("package:${reactContext.packageName}")
      }
      activity.startActivity(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("FULL_SCREEN_SETTINGS_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun openChatMessageNotificationSettings(promise: Promise) {
    try {
      val activity = reactApplicationContext.currentActivity
        ?: return promise.reject("NO_ACTIVITY", "No active Android activity")

      // Android 8 and later have notification channels, so the screen for the chat_messages
      // channel opens directly; older versions fall back to the app-wide notification screen,
      // which takes the package name and uid as plain extras.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
          putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
          putExtra(Settings.EXTRA_CHANNEL_ID, "chat_messages")
        }
      } else {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
          putExtra("app_package", reactContext.packageName)
          putExtra("app_uid", reactContext.applicationInfo.uid)
        }
      }
      activity.startActivity(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CHAT_NOTIFICATION_SETTINGS_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun playDefaultRingtone(promise: Promise) {
    try {
      // Stopping first keeps a single preview playing even when play is called again and again.
      stopActiveRingtone()
      val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      activeRingtone = RingtoneManager.getRingtone(reactContext, uri)
      // If getRingtone returns null, nothing plays but the promise still resolves true.
      activeRingtone?.play()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("RINGTONE_PLAY_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun playRingtone(uriString: String?, promise: Promise) {
    try {
      stopActiveRingtone()
      // A null or blank string falls back to the system default ringtone; for example both null
      // and " " play the default.
      val uri = uriString
        ?.takeIf { it.isNotBlank() }
        ?.let { Uri.parse(it) }
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      activeRingtone = RingtoneManager.getRingtone(reactContext, uri)
      activeRingtone?.play()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("RINGTONE_PLAY_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun stopRingtone(promise: Promise) {
    try {
      stopActiveRingtone()
      // Also calls DorroLorIncomingRingtoneController.stop(), so one JS call covers both this
      // module's preview and that controller.
      DorroLorIncomingRingtoneController.stop()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("RINGTONE_STOP_FAILED", error.message, error)
    }
  }

  /**
   * Errors from stop are swallowed so the field is always cleared and playRingtone can go on to
   * start a new one.
   */
  private fun stopActiveRingtone() {
    try {
      activeRingtone?.stop()
    } catch (_: Exception) {
    }
    activeRingtone = null
  }

  @ReactMethod
  fun pickRingtone(currentUri: String?, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
      ?: return promise.reject("NO_ACTIVITY", "No active Android activity")

    // Only one picker may be open at a time; the promise is stored before launching so the result
    // listener can find it.
    if (pickerPromise != null) {
      promise.reject("PICKER_ACTIVE", "Ringtone picker already active")
      return
    }

    pickerPromise = promise

    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
      putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
      putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose DorroLor incoming ringtone")
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
      // Preselects the caller's current choice in the picker, or the default ringtone when that
      // choice is null or blank.
      putExtra(
        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
        currentUri
          ?.takeIf { it.isNotBlank() }
          ?.let { Uri.parse(it) }
          ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      )
    }

    activity.startActivityForResult(intent, REQUEST_RINGTONE_PICKER)
  }

  /**
   * The init block registers this listener for every activity result on the React context, so it
   * filters by request code first.
   */
  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != REQUEST_RINGTONE_PICKER) return

      val promise = pickerPromise
      // The field is cleared before any branch, so a later pickRingtone is allowed again whatever
      // the outcome.
      pickerPromise = null

      if (promise == null) return
      // A cancel and a missing picked URI both resolve null rather than reject, and nothing is
      // saved in either case.
      if (resultCode != Activity.RESULT_OK) {
        promise.resolve(null)
        return
      }

      val pickedUri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
      if (pickedUri == null) {
        promise.resolve(null)
        return
      }

      val ringtone = RingtoneManager.getRingtone(reactContext, pickedUri)
      // The title falls back to a fixed label when the ringtone can't be loaded.
      val title = ringtone?.getTitle(reactContext) ?: "Selected ringtone"

      // Picking saves the choice by itself, always in custom mode, so JS need not call
      // setIncomingRingtonePreference afterwards.
      saveIncomingPreference("custom", pickedUri.toString(), title)

      val map = WritableNativeMap()
      // The result map reuses the preference key names uri and title.
      map.putString(KEY_URI, pickedUri.toString())
      map.putString(KEY_TITLE, title)
      promise.resolve(map)
    }
  }

  /**
   * Property initialisers and init blocks run in the order they are declared, so this must stay
   * below activityEventListener; above it, the listener would still be null when registered.
   */
  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  companion object {
    const val PREFS = "dorrolor_incoming_ringtone"
    const val KEY_MODE = "mode"
    const val KEY_URI = "uri"
    const val KEY_TITLE = "title"
    private const val REQUEST_RINGTONE_PICKER = 7921
  }
}
