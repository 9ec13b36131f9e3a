/*
 * Exposes Android call handling to React Native JavaScript as promise-returning methods. It covers
 * lock-screen presentation, starting and stopping the call foreground service, pending lock-screen
 * call actions, audio routing, call-screening and Do Not Disturb access, device health readings
 * and short tones. Presentation state lives in static fields on MainActivity that several methods
 * read and write, and any activity UI change runs on that activity's UI thread. The usual order is
 * start, which waits for DorroLorCallService to report media readiness, then
 * setActiveCallPresentation and setAudioRoute during the call, then stop. Every method settles its
 * promise exactly once, and most turn a thrown exception into a rejection with a method-specific
 * error code.
 */
package com.dorrolor.os.staging

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Holds no per-call state of its own. Each call works from reactContext, the current activity, and
 * shared static or stored state in the other DorroLor classes.
 */
class DorroLorCallServiceModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript reaches this module as NativeModules.DorroLorCallService, so renaming this string
   * breaks every JS caller.
   */
  override fun getName(): String = "DorroLorCallService"

  /**
   * Puts the running MainActivity into lock-screen call presentation.
   * Resolves false if the activity is absent, finishing or destroyed.
   */
  @ReactMethod
  fun prepareIncomingCallPresentation(promise: Promise) {
    val activity = reactContext.currentActivity as? MainActivity
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      activity.setDorroLorLockScreenPresentation(true)
      // Checks the activity again after the UI-thread hop, because it may have started finishing
      // between the first check and this point.
      promise.resolve(!activity.isFinishing && !activity.isDestroyed)
    }
  }

  /** Records whether a call is active (and its id) and updates the lock-screen presentation accordingly. */
  @ReactMethod
  fun setActiveCallPresentation(active: Boolean, callId: String?, promise: Promise) {
    val wasActive = MainActivity.dorroLorActiveCallPresentation
    // The static state is written before the activity lookup, so it is recorded even when the
    // promise later resolves false because no activity exists.
    MainActivity.dorroLorActiveCallPresentation = active
    if (!active) {
      MainActivity.dorroLorActiveCallId = ""
    } else if (!callId.isNullOrBlank()) {
      // A null or blank callId while active keeps whatever id was stored before.
      MainActivity.dorroLorActiveCallId = callId
    }
    // Enter presentation while a call is active; leave it only if it was
    // previously active.
    val activity = reactContext.currentActivity as? MainActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      // With active=false and wasActive=false nothing is torn down, so a presentation entered
      // through prepareIncomingCallPresentation stays in place after this call.
      if (active || wasActive) {
        activity.setDorroLorLockScreenPresentation(active)
      }
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun getCallPresentationState(promise: Promise) {
    // Returns a snapshot taken at call time. Nothing is watched afterwards, so JS must ask again
    // to see changes.
    val km = reactContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val map: WritableMap = Arguments.createMap()
    map.putBoolean("locked", km.isKeyguardLocked)
    map.putBoolean("active", MainActivity.dorroLorActiveCallPresentation)
    map.putBoolean(
      "microphoneGranted",
      reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    )
    map.putBoolean(
      "cameraGranted",
      reactContext.checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    )
    promise.resolve(map)
  }

  @ReactMethod
  fun start(title: String?, body: String?, promise: Promise) {
    try {
      val intent = Intent(reactContext, DorroLorCallService::class.java).apply {
        putExtra("title", title ?: "DorroLor Call Active")
        putExtra("body", body ?: "Call in progress")
        // Video is inferred only from the title. For example, "Incoming video call" gives true,
        // and a null title gives false.
        putExtra(
          "isVideo",
          title?.contains("Video", ignoreCase = true) == true
        )
      }

      // API 26 and later require startForegroundService when starting a service from the
      // background. That service must then call startForeground soon, or the system stops it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(intent)
      } else {
        reactContext.startService(intent)
      }

      // The camera counts toward readiness only if it is a video call and CAMERA is already
      // granted. Without the permission, readiness is judged on the other media alone.
      val cameraNeeded = title?.contains("Video", ignoreCase = true) == true &&
        reactContext.checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
      val handler = Handler(Looper.getMainLooper())
      // The first check runs at once through post, then retries every 50 ms. With 40 attempts,
      // checks land at 0, 50, and so on up to 1950 ms, and the 40th failure rejects, so JS waits
      // about 2 seconds at most.
      var remaining = 40
      val poll = object : Runnable {
        override fun run() {
          if (DorroLorCallService.mediaReady(cameraNeeded)) {
            promise.resolve(true)
            return
          }
          remaining--
          if (remaining <= 0) {
            promise.reject(
              "CALL_MEDIA_NOT_READY",
              "Android media protection was not established"
            )
            return
          }
          handler.postDelayed(this, 50)
        }
      }
      // The surrounding try/catch covers only the service start and this setup. Checks that run
      // later on the main looper happen outside it.
      handler.post(poll)
    } catch (e: Exception) {
      promise.reject("CALL_SERVICE_START_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      val intent = Intent(reactContext, DorroLorCallService::class.java)
      // Resolves true once stopService returns, whether or not the service was running.
      reactContext.stopService(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CALL_SERVICE_STOP_FAILED", e.message, e)
    }
  }

  /** Reads the pending lock-screen call action WITHOUT consuming it. */
  @ReactMethod
  fun peekPendingCallAction(promise: Promise) {
    // Repeated peeks return the same action, which lets JS read it before deciding to acknowledge
    // or consume it.
    val pending = DorroLorPendingCallAction.peek(reactContext)
    if (pending == null) {
      promise.resolve(null)
      return
    }
    val map: WritableMap = Arguments.createMap()
    map.putString("callId", pending.callId)
    map.putString("action", pending.action)
    map.putBoolean("cameraEnabled", pending.cameraEnabled)
    map.putString("finalStatus", pending.finalStatus)
    map.putString("terminationReason", pending.terminationReason)
    map.putString("terminatedBy", pending.terminatedBy)
    map.putString("endedAt", pending.endedAt)
    promise.resolve(map)
  }

  /** Acknowledges the pending call action matching the given callId and action. */
  @ReactMethod
  fun acknowledgePendingCallAction(callId: String, action: String, promise: Promise) {
    // Passes through whatever result DorroLorPendingCallAction.acknowledge gives for the callId
    // and action pair.
    promise.resolve(DorroLorPendingCallAction.acknowledge(reactContext, callId, action))
  }

  @ReactMethod
  fun consumePendingCallAction(promise: Promise) {
    try {
      // Unlike peekPendingCallAction, this removes the stored action, so a second call resolves
      // null unless a new action was stored. The map has the same keys as the peek result.
      val pending = DorroLorPendingCallAction.consume(reactContext)
      if (pending == null) {
        promise.resolve(null)
        return
      }

      val map: WritableMap = Arguments.createMap()
      map.putString("callId", pending.callId)
      map.putString("action", pending.action)
      map.putBoolean("cameraEnabled", pending.cameraEnabled)
      map.putString("finalStatus", pending.finalStatus)
      map.putString("terminationReason", pending.terminationReason)
      map.putString("terminatedBy", pending.terminatedBy)
      map.putString("endedAt", pending.endedAt)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("PENDING_CALL_ACTION_FAILED", e.message, e)
    }
  }

  /** JS confirms it rendered the incoming screen for this call. */
  @ReactMethod
  fun confirmIncomingCallPresented(callId: String?, promise: Promise) {
    try {
      // Records the presented call id; a blank id records nothing.
      if (!callId.isNullOrBlank()) DorroLorPendingCallAction.markPresented(reactContext, callId)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("INCOMING_CALL_PRESENTED_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun dismissIncomingCall(callId: String?, promise: Promise) {
    try {
      // Stop the ringtone synchronously; the broadcast below is asynchronous.
      DorroLorIncomingRingtoneController.stop(callId)
      val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Cancels the notification posted under id 9100, so that id must match the one used where
      // the incoming-call notification is shown.
      manager.cancel(9100)
      // setPackage limits delivery to this app's own receivers. A null callId is sent as an empty
      // string.
      val intent = Intent("com.dorrolor.os.staging.DISMISS_INCOMING_CALL")
        .setPackage(reactContext.packageName)
        .putExtra("callId", callId ?: "")
      reactContext.sendBroadcast(intent)
      // Leave lock-screen call presentation.
      val activity = reactContext.currentActivity as? MainActivity
      if (activity != null) {
        activity.runOnUiThread { activity.setDorroLorLockScreenPresentation(false) }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("INCOMING_CALL_DISMISS_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun setAudioRoute(route: String?, promise: Promise) {
    try {
      val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Any value other than "speaker" or "bluetooth", including null, is handled as the earpiece
      // route.
      val requestedRoute = (route ?: "earpiece").lowercase()
      // Communication mode is set before any device selection, on both the API 31+ path and the
      // legacy path.
      audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val devices = audioManager.availableCommunicationDevices
        val selectedDevice = when (requestedRoute) {
          "bluetooth" -> devices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
              it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
          }
          "speaker" -> devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
          else -> devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } ?:
            devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        }
        if (selectedDevice != null && audioManager.setCommunicationDevice(selectedDevice)) {
          // The speakerphone flag is true only when "speaker" was asked for, even if the earpiece
          // request fell back to the speaker device.
          audioManager.isSpeakerphoneOn = requestedRoute == "speaker"
          // Resolves the route actually applied, taken from the selected device type, which may
          // differ from the requested one.
          val actualRoute = when (selectedDevice.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            else -> "earpiece"
          }
          promise.resolve(actualRoute)
          return
        }
        // Only a failed Bluetooth request rejects on API 31+. Speaker or earpiece requests that
        // could not be applied fall through to the legacy path below.
        if (requestedRoute == "bluetooth") {
          promise.reject(
            "BLUETOOTH_AUDIO_UNAVAILABLE",
            "No connected Bluetooth call-audio device is available"
          )
          return
        }
      }

      // Here availability also counts A2DP outputs, not only SCO. This is the same test that
      // getAudioRoutes and getCallDeviceHealth report.
      val hasBluetoothAudio = isBluetoothAudioAvailable(audioManager)
      when (requestedRoute) {
        "speaker" -> {
          stopBluetooth(audioManager)
          audioManager.isSpeakerphoneOn = true
          promise.resolve("speaker")
        }
        "bluetooth" -> {
          if (!hasBluetoothAudio) {
            promise.reject(
              "BLUETOOTH_AUDIO_UNAVAILABLE",
              "No connected Bluetooth call-audio device is available"
            )
            return
          }
          audioManager.isSpeakerphoneOn = false
          // Resolves "bluetooth" even if starting SCO throws.
          try {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
          } catch (_: Exception) {
            // SCO activation failures are ignored.
          }
          promise.resolve("bluetooth")
        }
        else -> {
          stopBluetooth(audioManager)
          audioManager.isSpeakerphoneOn = false
          promise.resolve("earpiece")
        }
      }
    } catch (e: Exception) {
      promise.reject("CALL_AUDIO_ROUTE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun getAudioRoutes(promise: Promise) {
    try {
      val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val map = Arguments.createMap()
      // Earpiece and speaker are always reported as available. Only Bluetooth is actually probed.
      map.putBoolean("earpiece", true)
      map.putBoolean("speaker", true)
      map.putBoolean("bluetooth", isBluetoothAudioAvailable(audioManager))
      // This default is overwritten in both branches below.
      var selected = "speaker"
      var bluetoothName = "Bluetooth"
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val current = audioManager.communicationDevice
        selected = when (current?.type) {
          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
          // No communication device also counts as the earpiece.
          null -> "earpiece"
          else -> "earpiece"
        }
        if (selected == "bluetooth") {
          bluetoothName = current?.productName?.toString()?.takeIf { it.isNotBlank() } ?: "Bluetooth"
        }
        // Overrides the name taken from the current device with the first available Bluetooth
        // device's name. So with two headsets, the name shown may not belong to the one in use.
        audioManager.availableCommunicationDevices
          .firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
              it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
          }
          ?.productName
          ?.toString()
          ?.takeIf { it.isNotBlank() }
          ?.let { bluetoothName = it }
      } else {
        selected = when {
          // Before API 31, SCO being on wins over the speakerphone flag when both are set.
          audioManager.isBluetoothScoOn -> "bluetooth"
          audioManager.isSpeakerphoneOn -> "speaker"
          else -> "earpiece"
        }
      }
      map.putString("selected", selected)
      map.putString("bluetoothName", bluetoothName)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("CALL_AUDIO_ROUTES_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun hasCallScreeningRole(promise: Promise) {
    try {
      // RoleManager exists only from API 29, so older devices report false.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        promise.resolve(false)
        return
      }

      val roleManager = reactContext.getSystemService(RoleManager::class.java)
      // A null RoleManager counts as not holding the role.
      val isHeld = roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
      promise.resolve(isHeld)
    } catch (e: Exception) {
      promise.reject("CALL_SCREENING_ROLE_CHECK_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun requestCallScreeningRole(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        promise.resolve(false)
        return
      }

      val activity = reactContext.currentActivity
      val roleManager = reactContext.getSystemService(RoleManager::class.java)
      if (activity == null ||
        roleManager == null ||
        !roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
      ) {
        promise.resolve(false)
        return
      }

      if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
        promise.resolve(true)
        return
      }

      // true here means the system request screen was launched, not that the user granted the
      // role. JS must check again with hasCallScreeningRole afterwards.
      activity.startActivity(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CALL_SCREENING_ROLE_REQUEST_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun hasNotificationPolicyAccess(promise: Promise) {
    try {
      val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      promise.resolve(manager.isNotificationPolicyAccessGranted)
    } catch (e: Exception) {
      promise.reject("DND_ACCESS_CHECK_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun openNotificationPolicyAccess(promise: Promise) {
    try {
      val activity = reactContext.currentActivity
      val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).apply {
        // NEW_TASK is required for the fallback that starts the activity from the application
        // context, because that context has no task of its own.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        // Used when no activity is in the foreground.
        reactContext.startActivity(intent)
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("DND_ACCESS_OPEN_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun configureCallProtection(
    blockCellular: Boolean,
    silenceOtherApps: Boolean,
    promise: Promise
  ) {
    try {
      // Only forwards the flags and turns any exception into CALL_PROTECTION_CONFIG_FAILED. The
      // effect of the flags is decided inside DorroLorCallProtectionController.
      DorroLorCallProtectionController.configure(
        reactContext,
        blockCellular,
        silenceOtherApps
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CALL_PROTECTION_CONFIG_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun setCallProtectionActive(active: Boolean, promise: Promise) {
    try {
      // Forwards the flag the same way as configureCallProtection and rejects with
      // CALL_PROTECTION_STATE_FAILED on failure.
      DorroLorCallProtectionController.setActive(reactContext, active)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CALL_PROTECTION_STATE_FAILED", e.message, e)
    }
  }


  // Reports battery percent, charging state and low/critical flags.
  @ReactMethod
  fun getBatteryStatus(promise: Promise) {
    try {
      // Passing a null receiver just reads the sticky battery broadcast without registering
      // anything, so nothing has to be unregistered.
      val intent = reactContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
      val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
      val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
      // For example, level 37 with scale 50 gives 74. An unknown level gives -1, and since low and
      // critical test the range 0..15 and 0..5, they are both false for -1.
      val percent = if (level >= 0 && scale > 0) ((level * 100.0) / scale).toInt().coerceIn(0, 100) else -1
      val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
      val map: WritableMap = Arguments.createMap()
      map.putInt("percent", percent)
      map.putBoolean("charging", charging)
      map.putBoolean("low", percent in 0..15)
      map.putBoolean("critical", percent in 0..5)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("BATTERY_STATUS_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun getCallDeviceHealth(promise: Promise) {
    try {
      val power = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      val audio = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      var thermalStatus = PowerManager.THERMAL_STATUS_NONE
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Below API 29 the status stays THERMAL_STATUS_NONE, so the label is "none".
        thermalStatus = power.currentThermalStatus
      }
      val thermalLabel = when (thermalStatus) {
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> "none"
      }
      val map: WritableMap = Arguments.createMap()
      map.putBoolean("powerSaveMode", power.isPowerSaveMode)
      map.putBoolean("ignoringBatteryOptimizations", power.isIgnoringBatteryOptimizations(reactContext.packageName))
      map.putBoolean("deviceIdleMode", power.isDeviceIdleMode)
      var backgroundRestricted = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val activityManager = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        backgroundRestricted = activityManager.isBackgroundRestricted
      }
      map.putBoolean("backgroundRestricted", backgroundRestricted)
      map.putBoolean(
        "foregroundMediaReady",
        DorroLorCallService.mediaReady(MainActivity.dorroLorCameraWanted)
      )
      map.putBoolean("foregroundServiceRunning", DorroLorCallService.foregroundRunning)
      map.putInt("foregroundMediaTypes", DorroLorCallService.foregroundMediaTypes)
      map.putInt("thermalStatus", thermalStatus)
      map.putString("thermalLabel", thermalLabel)
      map.putBoolean("bluetoothAvailable", isBluetoothAudioAvailable(audio))
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("CALL_DEVICE_HEALTH_FAILED", e.message, e)
    }
  }

  /**
   * Returns and clears the last recorded incoming cellular call timestamp if
   * it is no older than maxAgeMs; otherwise resolves null.
   */
  @ReactMethod
  fun consumeRecentCellularCallEvent(maxAgeMs: Double, promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences(
        "dorrolor_call_protection",
        Context.MODE_PRIVATE
      )
      // A stored value of 0 means nothing has been recorded.
      val at = prefs.getLong("last_cellular_incoming_at", 0L)
      val ageMs = System.currentTimeMillis() - at

      // A negative age, meaning a timestamp ahead of the current clock, is ignored. maxAgeMs is
      // cut to whole milliseconds, so 1500.9 allows up to 1500 ms. Stale events are left in
      // storage and are not removed.
      if (at <= 0L || ageMs < 0 || ageMs > maxAgeMs.toLong()) {
        promise.resolve(null)
        return
      }

      // Removed only when it is returned, so each recent event is handed out once.
      prefs.edit().remove("last_cellular_incoming_at").apply()
      val map: WritableMap = Arguments.createMap()
      // The time is sent as a Double because JS numbers are doubles. Millisecond epoch values stay
      // exact within that range.
      map.putDouble("at", at.toDouble())
      map.putString("type", "cellular_incoming")
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("CELLULAR_EVENT_READ_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun playCallWaitingTone(promise: Promise) {
    try {
      // Volume 70 is on ToneGenerator's 0 to 100 scale.
      val toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
      toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 350)
      // The generator is released 100 ms after the 350 ms tone ends. Each call creates its own
      // generator, and the delayed release frees it.
      Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 450)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CALL_WAITING_TONE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun playDtmfTone(digit: String?, promise: Promise) {
    try {
      val value = digit ?: ""
      // Only the first character is used, so "12" plays the tone for 1. Null or empty input
      // resolves false without playing anything.
      val tone = when (value.firstOrNull()) {
        '0' -> ToneGenerator.TONE_DTMF_0
        '1' -> ToneGenerator.TONE_DTMF_1
        '2' -> ToneGenerator.TONE_DTMF_2
        '3' -> ToneGenerator.TONE_DTMF_3
        '4' -> ToneGenerator.TONE_DTMF_4
        '5' -> ToneGenerator.TONE_DTMF_5
        '6' -> ToneGenerator.TONE_DTMF_6
        '7' -> ToneGenerator.TONE_DTMF_7
        '8' -> ToneGenerator.TONE_DTMF_8
        '9' -> ToneGenerator.TONE_DTMF_9
        '*' -> ToneGenerator.TONE_DTMF_S
        '#' -> ToneGenerator.TONE_DTMF_P
        else -> null
      }
      if (tone == null) {
        promise.resolve(false)
        return
      }
      val toneGenerator = ToneGenerator(AudioManager.STREAM_DTMF, 75)
      toneGenerator.startTone(tone, 180)
      // Released 60 ms after the 180 ms tone ends.
      Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 240)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("DTMF_TONE_FAILED", e.message, e)
    }
  }

  /**
   * Checks connected output devices only, not whether call audio is currently routed there. Any
   * query failure counts as no Bluetooth.
   */
  private fun isBluetoothAudioAvailable(audioManager: AudioManager): Boolean {
    return try {
      audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
          it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
      }
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Errors are swallowed, so switching to the speaker or earpiece is never blocked by SCO teardown
   * failing.
   */
  private fun stopBluetooth(audioManager: AudioManager) {
    try {
      audioManager.isBluetoothScoOn = false
      audioManager.stopBluetoothSco()
    } catch (_: Exception) {
    }
  }
}
