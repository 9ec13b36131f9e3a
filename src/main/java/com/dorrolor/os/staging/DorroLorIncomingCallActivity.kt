/*
 * Shows a full-screen incoming-call screen over the lock screen, with the caller's name and either
 * a front-camera preview (video) or an avatar (audio), plus decline, answer and more-options
 * controls. onCreate reads the call extras from the launching intent, builds the view tree,
 * registers a dismiss receiver, may start a local ringtone and schedules a timeout from the
 * expiresAtMs extra. Decline is broadcast to DorroLorCallWakeReceiver. Answer and the other
 * options are saved through DorroLorPendingCallAction and passed to MainActivity. Every exit path
 * stops the camera preview and ringtone, and onDestroy repeats that cleanup so the screen can
 * close in any order.
 */
package com.dorrolor.os.staging

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL

class DorroLorIncomingCallActivity : Activity() {

  companion object {
    const val ACTION_DISMISS = "com.dorrolor.os.staging.DISMISS_INCOMING_CALL"
  }

  /**
   * Runs on the main looper, so timeoutRunnable calls finish() on the UI thread; onDestroy removes
   * the pending callback.
   */
  private val timeoutHandler = Handler(Looper.getMainLooper())
  private var activeRingtone: Ringtone? = null

  /**
   * Fires once the call's expiresAtMs time is reached and closes the screen as if the call had
   * ended unanswered.
   */
  private val timeoutRunnable = Runnable {
    stopIncomingRingtone()
    cancelIncomingNotification()
    finish()
  }

  /**
   * Closes the screen only for a matching call. If either callId is blank, any dismiss closes it.
   * For example, a dismiss for "a" while showing "b" is ignored, while a dismiss with no callId
   * always closes.
   */
  private val dismissReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action != ACTION_DISMISS) return
      val dismissedCallId = intent.getStringExtra("callId").orEmpty()
      // The qualified intent is the activity's launching intent, not the broadcast's intent
      // parameter.
      val currentCallId = this@DorroLorIncomingCallActivity.intent.getStringExtra("callId").orEmpty()
      if (dismissedCallId.isBlank() || currentCallId.isBlank() || dismissedCallId == currentCallId) {
        stopIncomingRingtone()
        cancelIncomingNotification()
        finish()
      }
    }
  }

  private val navy = Color.parseColor("#061326")
  private val navyCard = Color.parseColor("#14233A")
  private val blue = Color.parseColor("#168DFF")
  private val teal = Color.parseColor("#64FFDA")
  private val muted = Color.parseColor("#AFC3DE")
  private val red = Color.parseColor("#EF4444")
  private val green = Color.parseColor("#22C55E")

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On API 27+ the activity methods show it over the keyguard, and the window flags below cover
    // older releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    }
    window.addFlags(
      WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_FULLSCREEN or
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    )
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_FULLSCREEN
    @Suppress("DEPRECATION")
    window.statusBarColor = Color.parseColor("#050A12")
    @Suppress("DEPRECATION")
    window.navigationBarColor = Color.parseColor("#050A12")

    // Missing extras fall back to empty strings, so the later callId comparisons and the avatar
    // URL check never see null.
    val callId = intent.getStringExtra("callId") ?: ""
    val callerId = intent.getStringExtra("callerId") ?: ""
    val callerName = intent.getStringExtra("callerName") ?: "Unknown"
    val callerAvatar = intent.getStringExtra("callerAvatar") ?: ""
    val isVideo = intent.getBooleanExtra("isVideo", false)

    setContentView(buildCallUi(callId, callerId, callerName, callerAvatar, isVideo))
    // Registration failure is swallowed, which leaves only the timeout and the buttons able to
    // close the screen. unregisterReceiver in onDestroy is guarded for that case.
    try {
      val filter = IntentFilter(ACTION_DISMISS)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        registerReceiver(dismissReceiver, filter)
      }
    } catch (_: Exception) {
    }

    // Defaults to true, so the activity rings by itself unless the launcher says another component
    // already plays the ringtone.
    if (intent.getBooleanExtra("activityOwnsRingtone", true)) {
      startIncomingRingtone()
    }

    // A missing extra gives 0, so remainingMs is negative and the screen closes at once. finish()
    // then reaches onDestroy, which stops the ringtone started just above. With expiresAtMs = now
    // + 30000 the timeout is posted 30000 ms ahead.
    val expiresAtMs = intent.getLongExtra("expiresAtMs", 0L)
    val remainingMs = expiresAtMs - System.currentTimeMillis()
    if (remainingMs <= 0L) {
      finish()
      return
    }
    timeoutHandler.postDelayed(timeoutRunnable, remainingMs)
  }

  /**
   * Converts dp to pixels and truncates. At density 2.75, dp(22) = 60.5, which gives 60.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * The stroke is only applied when both a color and a positive width are given, so rounded(color,
   * 18) draws a fill only.
   */
  private fun rounded(color: Int, radiusDp: Int, strokeColor: Int? = null, strokeDp: Int = 0): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      setColor(color)
      cornerRadius = dp(radiusDp).toFloat()
      if (strokeColor != null && strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
    }
  }

  private fun circle(color: Int, strokeColor: Int? = null, strokeDp: Int = 0): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(color)
      if (strokeColor != null && strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
    }
  }

  /**
   * textSize is in sp. Text is centered because every caller sizes the label as a fixed box or a
   * full-width row.
   */
  private fun label(text: String, size: Float, color: Int, bold: Boolean = false): TextView {
    return TextView(this).apply {
      this.text = text
      textSize = size
      setTextColor(color)
      gravity = Gravity.CENTER
      if (bold) setTypeface(typeface, Typeface.BOLD)
    }
  }

  /**
   * Stacks the header, the media area, the options row, an optional camera-off row and the action
   * buttons vertically. The media area has height 0 and weight 1, so it takes whatever height the
   * fixed rows leave.
   */
  private fun buildCallUi(callId: String, callerId: String, callerName: String, callerAvatar: String, isVideo: Boolean): View {
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setBackgroundColor(navy)
      setPadding(dp(22), dp(14), dp(22), dp(20))
    }

    // The two weight-1 spacers on either side of the wrap-content title keep it centered, whatever
    // width the right-hand symbol needs.
    root.addView(LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(View(context), LinearLayout.LayoutParams(0, dp(48), 1f))
      addView(label("DorroLor", 18f, Color.WHITE, true), LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)))
      addView(label("\u25c8", 22f, teal, true), LinearLayout.LayoutParams(0, dp(48), 1f).apply { gravity = Gravity.END })
    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)))

    // Video calls show the front camera preview behind the caller overlay
    // when camera permission is granted; otherwise the caller avatar is shown.
    if (isVideo && checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      val mediaArea = FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
      }
      val preview = SurfaceView(this)
      mediaArea.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      val overlay = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        setPadding(dp(18), dp(18), dp(18), dp(24))
        setBackgroundColor(Color.TRANSPARENT)
      }
      overlay.addView(label(callerName, 25f, Color.WHITE, true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      overlay.addView(label("Incoming video call…", 15f, Color.WHITE, true), LinearLayout.LayoutParams(MATCH_PARENT, dp(34)))
      mediaArea.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      // The camera is opened only once the surface exists and is released when it goes away. On a
      // size or rotation change the preview is stopped, reoriented, rebound and restarted.
      preview.holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) { startSelfPreview(holder) }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
          try { previewCamera?.stopPreview(); setCameraDisplayOrientation(previewCamera); previewCamera?.setPreviewDisplay(holder); previewCamera?.startPreview() } catch (_: Exception) {}
        }
        override fun surfaceDestroyed(holder: SurfaceHolder) { stopSelfPreview() }
      })
      root.addView(mediaArea, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(8); bottomMargin = dp(8) })
    } else {
      val mediaArea = FrameLayout(this).apply {
        setBackgroundColor(navy)
      }
      // Starts hidden so the initials circle stands alone until loadFullScreenCallerAvatar gets a
      // bitmap. The dim view added next sits above the photo and below the overlay because of the
      // add order.
      val fullScreenAvatar = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.GONE
      }
      mediaArea.addView(fullScreenAvatar, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      mediaArea.addView(View(this).apply {
        setBackgroundColor(Color.argb(105, 0, 0, 0))
      }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      val overlay = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
      }
      overlay.addView(label(initials(callerName), 42f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        background = circle(Color.argb(150, 165, 35, 55), blue, 2)
      }, LinearLayout.LayoutParams(dp(118), dp(118)).apply { bottomMargin = dp(20) })
      overlay.addView(label(callerName, 30f, Color.WHITE, true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      overlay.addView(label("Incoming audio call…", 16f, Color.WHITE, true), LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
      mediaArea.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      loadFullScreenCallerAvatar(callerAvatar, fullScreenAvatar)
      root.addView(mediaArea, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(8); bottomMargin = dp(8) })
    }

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    // Decline keeps ringing and the preview from outliving the screen. The wake receiver gets the
    // call id plus the callee id and action token, which are read from the activity's launching
    // intent because Intent has no intent property of its own.
    actions.addView(actionBlock("\u2315", "Decline", red) {
      stopSelfPreview()
      stopIncomingRingtone()
      sendBroadcast(Intent(this@DorroLorIncomingCallActivity, DorroLorCallWakeReceiver::class.java).apply {
        putExtra("callId", callId)
        putExtra("action", "decline")
        putExtra("calleeSaUserId", intent.getStringExtra("calleeSaUserId"))
        putExtra("callActionToken", intent.getStringExtra("callActionToken"))
      })
      cancelIncomingNotification()
      finish()
    }, LinearLayout.LayoutParams(0, dp(118), 1f).apply { marginEnd = dp(30) })
    // Answer leaves all stopping and closing to openReact, so if the hand-off fails the screen
    // stays up.
    actions.addView(actionBlock(if (isVideo) "▣" else "☎", "Answer", green) {
      openReact(callId, callerId, callerName, callerAvatar, isVideo, "answer")
    }, LinearLayout.LayoutParams(0, dp(118), 1f).apply { marginStart = dp(30) })

    root.addView(label("Reply with message / more options", 16f, teal, true).apply {
      background = rounded(navyCard, 18)
      setOnClickListener { openReact(callId, callerId, callerName, callerAvatar, isVideo, "show") }
    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { bottomMargin = dp(10) })

    // Only video calls get this row. It answers with cameraEnabled false, and every other path
    // uses the default true.
    if (isVideo) {
      root.addView(label("Answer with camera off", 15f, muted).apply {
        setOnClickListener { openReact(callId, callerId, callerName, callerAvatar, isVideo, "answer", false) }
      }, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
    }
    root.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, dp(132)))
    return root
  }

  /**
   * Saves the chosen action before launching MainActivity, so it is already stored when that
   * activity starts. Only "answer" silences both this activity's ringtone and the controller's.
   * "show" leaves ringing on while the options open.
   */
  private fun openReact(callId: String, callerId: String, callerName: String, callerAvatar: String, isVideo: Boolean, callAction: String, cameraEnabled: Boolean = true) {
    stopSelfPreview()
    if (callAction == "answer") {
      stopIncomingRingtone()
      DorroLorIncomingRingtoneController.stop(callId)
    }
    DorroLorPendingCallAction.save(this, callId, callAction, cameraEnabled)
    // This local val shadows the activity's intent, which is why the failure path uses this.intent
    // to read expiresAtMs.
    val intent = Intent(this, MainActivity::class.java).apply {
      // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the extras instead of
      // another copy stacking on top.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      putExtra("callId", callId)
      putExtra("callerId", callerId)
      putExtra("callerName", callerName)
      putExtra("callerAvatar", callerAvatar)
      putExtra("isVideo", isVideo)
      putExtra("callAction", callAction)
      putExtra("cameraEnabled", cameraEnabled)
    }
    // finish() runs only after startActivity succeeds. On failure the saved action is acknowledged
    // for the same callId and action, and the screen remains.
    try {
      startActivity(intent)
      overridePendingTransition(0, 0)
      finish()
    } catch (e: Exception) {
      DorroLorPendingCallAction.acknowledge(this, callId, callAction)
      Log.e("DorroLorIncoming", "Failed to hand incoming call to MainActivity", e)
      // Restart ringing when handing an answer over to MainActivity fails.
      if (callAction == "answer") {
        // A missing expiresAtMs extra is passed on as 0.
        DorroLorIncomingRingtoneController.start(this, callId, this.intent.getLongExtra("expiresAtMs", 0L))
      }
    }
  }

  /**
   * Only the circular symbol is clickable. The caption under it has no listener.
   */
  private fun actionBlock(symbol: String, title: String, color: Int, action: () -> Unit): LinearLayout {
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      addView(label(symbol, 28f, Color.WHITE, true).apply {
        background = circle(color)
        setOnClickListener { action() }
      }, LinearLayout.LayoutParams(dp(68), dp(68)))
      addView(label(title, 14f, Color.WHITE, true), LinearLayout.LayoutParams(MATCH_PARENT, dp(36)))
    }
  }

  /**
   * Holds the open camera between surfaceCreated and surfaceDestroyed. It is null whenever no
   * camera is held, and startSelfPreview's early return relies on that.
   */
  private var previewCamera: Camera? = null
  /**
   * Opens the first front-facing camera, or Camera.open() when none exists. Any failure during
   * open or preview start releases whatever was acquired.
   */
  private fun startSelfPreview(holder: SurfaceHolder) {
    if (previewCamera != null) return
    try {
      val info = Camera.CameraInfo()
      val count = Camera.getNumberOfCameras()
      var front = -1
      for (i in 0 until count) {
        Camera.getCameraInfo(i, info)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { front = i; break }
      }
      previewCamera = if (front >= 0) Camera.open(front) else Camera.open()
      setCameraDisplayOrientation(previewCamera)
      previewCamera?.setPreviewDisplay(holder)
      previewCamera?.startPreview()
    } catch (_: Exception) {
      stopSelfPreview()
    }
  }

  private fun setCameraDisplayOrientation(camera: Camera?) {
    try {
      if (camera == null) return
      val info = Camera.CameraInfo()
      // Falls back to camera 0 when no front camera is found.
      var front = 0
      for (i in 0 until Camera.getNumberOfCameras()) {
        Camera.getCameraInfo(i, info)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { front = i; break }
      }
      Camera.getCameraInfo(front, info)
      // Maps the display rotation constant to degrees. An unrecognized value counts as 0.
      val degrees = when (windowManager.defaultDisplay.rotation) {
        android.view.Surface.ROTATION_90 -> 90
        android.view.Surface.ROTATION_180 -> 180
        android.view.Surface.ROTATION_270 -> 270
        else -> 0
      }
      // The front camera is mirrored, so its angle is negated. For a front camera at 270 with
      // display rotation 0, the result is (360 - 270) % 360 = 90, and at rotation 90 it is (360 -
      // 0) % 360 = 0. For a back camera at 90 with rotation 90, it is (90 - 90 + 360) % 360 = 0.
      val result = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        (360 - (info.orientation + degrees) % 360) % 360
      } else {
        (info.orientation - degrees + 360) % 360
      }
      camera.setDisplayOrientation(result)
    } catch (_: Exception) {}
  }

  /**
   * Each step is guarded on its own so that a failing stopPreview still reaches release. It is
   * safe to call repeatedly because the field is cleared and later calls do nothing.
   */
  private fun stopSelfPreview() {
    try { previewCamera?.stopPreview() } catch (_: Exception) {}
    try { previewCamera?.setPreviewCallback(null) } catch (_: Exception) {}
    try { previewCamera?.release() } catch (_: Exception) {}
    previewCamera = null
  }

  /**
   * Only https URLs are fetched, on a plain background thread with a 1.8 s connect and 2.2 s read
   * timeout. A non-2xx status, a decode failure or any exception leaves the image hidden and the
   * initials showing.
   */
  private fun loadFullScreenCallerAvatar(url: String, imageView: ImageView) {
    val uri = url.trim()
    if (!uri.startsWith("https://")) return
    Thread {
      var connection: HttpURLConnection? = null
      try {
        connection = URL(uri).openConnection() as HttpURLConnection
        connection.connectTimeout = 1800
        connection.readTimeout = 2200
        connection.instanceFollowRedirects = true
        connection.doInput = true
        connection.connect()
        if (connection.responseCode !in 200..299) return@Thread
        val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null) runOnUiThread {
          // The download can finish after the screen closed, so the bitmap is dropped once the
          // activity is finishing or destroyed.
          if (!isFinishing && !isDestroyed) {
            imageView.setImageBitmap(bitmap)
            imageView.visibility = View.VISIBLE
          }
        }
      } catch (_: Exception) {
      } finally {
        connection?.disconnect()
      }
    }.start()
  }

  private fun loadRemoteAvatar(url: String, imageView: ImageView, fallbackView: View) {
    val uri = url.trim()
    if (!uri.startsWith("https://")) return
    Thread {
      var connection: HttpURLConnection? = null
      try {
        connection = URL(uri).openConnection() as HttpURLConnection
        connection.connectTimeout = 1800
        connection.readTimeout = 2200
        connection.instanceFollowRedirects = true
        connection.doInput = true
        connection.connect()
        if (connection.responseCode !in 200..299) return@Thread
        val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null) runOnUiThread {
          if (!isFinishing && !isDestroyed) { imageView.setImageBitmap(bitmap); imageView.visibility = View.VISIBLE; fallbackView.visibility = View.GONE }
        }
      } catch (_: Exception) {
      }
      finally {
        connection?.disconnect()
      }
    }.start()
  }

  /**
   * Uses the first letter of the first two whitespace-separated words, uppercased. For example, "
   * ab   cd ef" gives "AC", "ab" gives "A", and a blank name gives "SA".
   */
  private fun initials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
      parts.isEmpty() -> "SA"
      parts.size == 1 -> parts[0].first().uppercase()
      else -> "${parts[0].first().uppercase()}${parts[1].first().uppercase()}"
    }
  }

  /**
   * Reads the user's preference. Mode "vibrate" plays nothing, a blank uri means the system
   * default ringtone, and an unparsable one falls back to Settings.System.DEFAULT_RINGTONE_URI.
   * Looping needs API 28. Below that the ringtone plays once.
   */
  private fun startIncomingRingtone() {
    try {
      // Stops any earlier ringtone first, so calling this twice never leaves two playing.
      stopIncomingRingtone()
      val prefs = getSharedPreferences("dorrolor_incoming_ringtone", MODE_PRIVATE)
      val mode = prefs.getString("mode", "custom") ?: "custom"
      if (mode == "vibrate") return
      val rawUri = prefs.getString("uri", "") ?: ""
      val uri = if (rawUri.isBlank()) {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: Settings.System.DEFAULT_RINGTONE_URI
      } else {
        try { Uri.parse(rawUri) } catch (_: Exception) { Settings.System.DEFAULT_RINGTONE_URI }
      }
      val ringtone = RingtoneManager.getRingtone(this, uri)
      if (ringtone != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.isLooping = true
        ringtone.play()
      }
      activeRingtone = ringtone
    } catch (_: Exception) {
    }
  }

  /**
   * Clears the field even when stop() throws, so later calls do nothing and a stopped ringtone is
   * never reused.
   */
  private fun stopIncomingRingtone() {
    try {
      activeRingtone?.stop()
    } catch (_: Exception) {
    }
    activeRingtone = null
  }

  /**
   * Repeats the cleanup that the exit paths already do, covering the case where the system
   * destroys the screen directly. Removing the callback keeps the timeout from calling finish() on
   * a destroyed activity.
   */
  override fun onDestroy() {
    timeoutHandler.removeCallbacks(timeoutRunnable)
    stopSelfPreview()
    stopIncomingRingtone()
    try { unregisterReceiver(dismissReceiver) } catch (_: Exception) {}
    super.onDestroy()
  }

  /**
   * Cancels a notification by a fixed id with no tag, so it only matches a notification posted
   * under that same id.
   */
  private fun cancelIncomingNotification() {
    try {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      manager.cancel(9100)
    } catch (_: Exception) {
    }
  }
}
