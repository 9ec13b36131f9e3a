/*
 * Plays a looping incoming-call ringtone for one call at a time, until the call's expiry time or
 * an explicit stop. start prepares a MediaPlayer from a saved or default ringtone, then schedules
 * a one-second restart watchdog and an expiry stop on the main-thread handler. stop cancels both
 * callbacks and releases the player. Both methods are synchronized on the object, so the player
 * and the active call id always change together.
 */
package com.dorrolor.os.staging

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

object DorroLorIncomingRingtoneController {
  /**
   * Main-looper handler, so the watchdog and the expiry stop both run on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  /**
   * Call that the current player belongs to; callbacks compare against it and do nothing once
   * another call or a stop has replaced it.
   */
  private var activeCallId: String? = null
  private var deadlineStop: Runnable? = null
  private var playbackWatchdog: Runnable? = null

  @Synchronized
  fun start(context: Context, callId: String, expiresAtMs: Long) {
    // Nothing plays for a blank id or an expiry already reached, so the expiry delay below comes
    // from a future time.
    if (callId.isBlank() || expiresAtMs <= System.currentTimeMillis()) return
    // A repeat start for the call already ringing does nothing; any other start first tears down
    // the previous playback.
    if (activeCallId == callId && player?.isPlaying == true) return
    stop()

    val prefs = context.getSharedPreferences("dorrolor_incoming_ringtone", Context.MODE_PRIVATE)
    // Mode defaults to custom, and only the exact value vibrate skips audio; stop has already run,
    // so nothing rings.
    if (prefs.getString("mode", "custom") == "vibrate") return

    val savedUri = prefs.getString("uri", "") ?: ""
    // A blank saved uri falls back to the system default ringtone.
    val uri = if (savedUri.isNotBlank()) Uri.parse(savedUri) else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    // If the chosen uri cannot be prepared, the default ringtone is tried once before giving up.
    player = createPlayer(context.applicationContext, uri)
      ?: createPlayer(context.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    if (player == null) {
      Log.e("DorroLorRingtone", "Unable to create incoming ringtone player")
      return
    }

    activeCallId = callId
    player?.setOnCompletionListener { mediaPlayer ->
      if (activeCallId != callId) return@setOnCompletionListener
      try {
        mediaPlayer.seekTo(0)
        mediaPlayer.start()
      } catch (_: Exception) {
      }
    }
    player?.start()
    // Restarts playback every second if it stopped while the call is still active.
    playbackWatchdog = object : Runnable {
      override fun run() {
        if (activeCallId != callId) return
        try {
          if (player?.isPlaying != true) {
            player?.seekTo(0)
            player?.start()
          }
        } catch (_: Exception) {
        }
        // Reposts itself, so it keeps running until stop removes it or the active call changes.
        handler.postDelayed(this, 1_000)
      }
    }
    handler.postDelayed(playbackWatchdog!!, 1_000)

    deadlineStop = Runnable { stop(callId) }
    // Example: an expiry 30000 ms from now runs stop(callId) 30 seconds later, and passing the id
    // leaves any newer call alone.
    handler.postDelayed(deadlineStop!!, expiresAtMs - System.currentTimeMillis())
    Log.d("DorroLorRingtone", "Looping ringtone started callId=$callId")
  }

  @Synchronized
  fun stop(callId: String? = null) {
    // With an id, this acts only when that call is active; with null or blank it stops whatever is
    // playing.
    if (!callId.isNullOrBlank() && activeCallId != callId) return
    deadlineStop?.let { handler.removeCallbacks(it) }
    deadlineStop = null
    playbackWatchdog?.let { handler.removeCallbacks(it) }
    playbackWatchdog = null
    // Each teardown step is caught on its own, so a failing player is still released and the
    // fields are still reset.
    try {
      player?.setOnCompletionListener(null)
    } catch (_: Exception) {
    }
    try {
      player?.stop()
    } catch (_: Exception) {
    }
    try {
      player?.release()
    } catch (_: Exception) {
    }
    player = null
    activeCallId = null
  }

  private fun createPlayer(context: Context, uri: Uri?): MediaPlayer? {
    if (uri == null) return null
    var created: MediaPlayer? = null
    return try {
      MediaPlayer().also { created = it }.apply {
        setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        setDataSource(context, uri)
        isLooping = true
        // Prepares synchronously on the caller's thread; any failure returns null so start can try
        // the fallback.
        prepare()
      }
    } catch (error: Exception) {
      Log.w("DorroLorRingtone", "Unable to prepare ringtone uri=$uri", error)
      created?.release()
      null
    }
  }
}
