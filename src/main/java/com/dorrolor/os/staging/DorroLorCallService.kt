/*
 * Runs an active call as a foreground service. It holds a partial wake lock from creation, posts
 * an ongoing silent notification that reopens MainActivity, asks only for the foreground service
 * types whose permissions are granted, and sets audio to communication mode. The companion fields
 * foregroundRunning and foregroundMediaTypes record the foreground state, and mediaReady reads
 * them to decide whether the microphone and camera can be used. onDestroy clears that state,
 * releases the wake lock, turns call protection off and restores normal audio.
 */
package com.dorrolor.os.staging

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

class DorroLorCallService : Service() {
  /**
   * Held from onCreate until onDestroy; it stays null if it could not be acquired.
   */
  private var activeCallWakeLock: PowerManager.WakeLock? = null

  override fun onCreate() {
    super.onCreate()
    createChannel()
    try {
      activeCallWakeLock =
        (getSystemService(Context.POWER_SERVICE) as PowerManager)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DorroLor:ActiveCall")
          .apply {
            // Without reference counting, one release frees the lock no matter how often it was
            // acquired; acquire has no timeout, so only onDestroy ends it.
            setReferenceCounted(false)
            acquire()
          }
    } catch (error: Exception) {
      // A failure here is only logged, and the service runs without a wake lock.
      Log.w("DorroLorCallService", "Active-call CPU wake lock unavailable", error)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A sticky restart can deliver a null intent; then the default title and body are used and
    // useVideo is false.
    val title = intent?.getStringExtra("title") ?: "DorroLor Call Active"
    val body = intent?.getStringExtra("body") ?: "Call in progress"
    val useVideo = intent?.getBooleanExtra("isVideo", false) == true

    val launchIntent = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra("openActiveCall", true)
    }
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code, so repeated starts reuse one content intent.
    val pendingIntent =
      PendingIntent.getActivity(
        this,
        NOTIFICATION_ID,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    val notification =
      NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(title)
        .setContentText(body)
        .setSmallIcon(applicationInfo.icon)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(false)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .build()

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val requestedTypes =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and above the phone-call type is always requested. With RECORD_AUDIO and CAMERA
            // granted and video on, the result is PHONE_CALL|MICROPHONE|CAMERA. With neither
            // permission granted it is PHONE_CALL alone, which mediaReady treats as not ready.
            var mediaTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
              mediaTypes = mediaTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            if (
              useVideo &&
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            ) {
              mediaTypes = mediaTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            mediaTypes
          } else {
            // On Q alone only the phone-call type is requested.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
          }
        // Only the dimensions whose permissions are already granted are requested.
        startForeground(NOTIFICATION_ID, notification, requestedTypes)
        // This is recorded only on Q and above; on older versions it stays as it was, which
        // mediaReady ignores below R.
        foregroundMediaTypes = requestedTypes
        Log.d("DorroLorCallService", "Active-call foreground media types=$requestedTypes video=$useVideo")
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      foregroundRunning = true
      // Picture-in-picture eligibility is rechecked on the UI thread after foregroundRunning is
      // set, so the check sees the new state.
      MainActivity.currentInstance?.get()?.let { activity ->
        activity.runOnUiThread { activity.updateDorroLorPictureInPictureEligibility() }
      }
    } catch (error: Exception) {
      // The service stops itself only if no earlier start has brought it into the foreground.
      Log.e("DorroLorCallService", "Foreground media protection failed", error)
      if (!foregroundRunning) {
        stopSelf()
        return START_NOT_STICKY
      }
    }

    try {
      val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // A failure to set the audio mode is ignored, and the service keeps running.
      audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    } catch (_: Exception) {
    }

    // START_STICKY lets the system recreate the service after it is killed, which is why the
    // extras above allow a null intent.
    return START_STICKY
  }

  override fun onDestroy() {
    // These are cleared first, so mediaReady returns false from the start of teardown.
    foregroundRunning = false
    foregroundMediaTypes = 0
    try {
      activeCallWakeLock?.takeIf { it.isHeld }?.release()
    } catch (_: Exception) {
    }
    activeCallWakeLock = null
    // Turning protection off restores any Do Not Disturb filter the controller applied.
    DorroLorCallProtectionController.setActive(this, false)
    try {
      val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager.mode = AudioManager.MODE_NORMAL
      audioManager.isSpeakerphoneOn = false
    } catch (_: Exception) {
    }
    super.onDestroy()
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val channel =
      NotificationChannel(CHANNEL_ID, "DorroLor Call Service", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Keeps DorroLor calls active when the screen is locked"
        // Android keeps the sound and importance of a channel that already exists, so changing
        // these settings needs a new CHANNEL_ID.
        setSound(null, null)
        enableVibration(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }

    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  companion object {
    const val CHANNEL_ID = "dorrolor_call_service_v3"
    const val NOTIFICATION_ID = 9101
    @Volatile var foregroundMediaTypes: Int = 0
    @Volatile var foregroundRunning: Boolean = false

    /**
     * Example: on R or above with types PHONE_CALL|MICROPHONE, mediaReady(false) is true and
     * mediaReady(true) is false; below R it returns true as soon as the service is in the
     * foreground.
     */
    fun mediaReady(cameraNeeded: Boolean): Boolean {
      if (!foregroundRunning) return false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
      val microphoneReady =
        foregroundMediaTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0
      val cameraReady = !cameraNeeded || foregroundMediaTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0
      return microphoneReady && cameraReady
    }
  }
}
