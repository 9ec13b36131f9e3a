/*
 * Exercises the media native modules and view managers through the app's ReactHost, with
 * Robolectric shadows supplying the media data. Clip durations, frames and tracks are registered
 * against a DataSource keyed by the content URI, so the module reads them back when it opens that
 * URI. Each test launches MainActivity first, and module methods are called through Host.settle,
 * which runs the main looper until the promise settles. The tests cover the ringtone preference
 * and picker, rich content committed from a keyboard, the web view's text selection menu, spoken
 * prompts, and the scoring, frame picking and merging of HV challenge clips.
 */
package com.dorrolor.os.staging

import android.app.Activity
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.PopupMenu
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.dorrolor.os.staging.Host.settle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.reactnativecommunity.webview.RNCWebViewWrapper
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaTest {
  private val app get() = Host.context as MainApplication

  /**
   * Robolectric's shadow media classes key registered data by this DataSource, so registration and
   * the module's read must use the same URI string.
   */
  private fun source(uri: String) = DataSource.toDataSource(app, Uri.parse(uri))

  /** A 48x64 frame with one marked face per given blue value (yaw), eyes and smile from green. */
  private fun frame(vararg blues: Int, green: Int = 230): Bitmap {
    val bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.BLACK)
    blues.forEachIndexed { index, blue ->
      canvas.drawRect(14f + index * 22, 17f, 34f + index * 22, 47f, Paint().apply { color = Color.rgb(255, green, blue) })
    }
    return bitmap
  }

  /**
   * Registers only the duration, in milliseconds as METADATA_KEY_DURATION reports it; frames are
   * added separately.
   */
  private fun clip(uri: String, durationMs: Long) =
    ShadowMediaMetadataRetriever.addMetadata(source(uri), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())

  @Test
  fun ringtonePreferenceSettingsPreviewAndPicker() {
    val activity = Host.launch().get()
    val ringtone = Host.module<DorroLorRingtoneModule>()
    val prefs = app.getSharedPreferences(DorroLorRingtoneModule.PREFS, Context.MODE_PRIVATE)
    // The mode is stored lower-cased, and with no URI the stored uri is an empty string.
    settle { ringtone.setIncomingRingtonePreference("VIBRATE", null, null, it) }
    assertEquals("vibrate", prefs.getString("mode", null))
    assertEquals("", prefs.getString("uri", null))
    // A given URI stores mode custom even though silent was asked for.
    settle { ringtone.setIncomingRingtonePreference("silent", "content://tone/1", "One", it) }
    assertEquals("custom", prefs.getString("mode", null))

    assertTrue(settle { ringtone.canUseFullScreenIntent(it) }.value is Boolean)
    settle { ringtone.openFullScreenIntentSettings(it) }
    // Settings screens are started from the launched activity, so they show up as its next started
    // activity.
    assertEquals("package:" + app.packageName, shadowOf(activity).nextStartedActivity.dataString)
    settle { ringtone.openChatMessageNotificationSettings(it) }
    assertEquals("chat_messages", shadowOf(activity).nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    // Playing with a blank URI still resolves true.
    assertEquals(true, settle { ringtone.playRingtone(" ", it) }.value)
    assertEquals(true, settle { ringtone.stopRingtone(it) }.value)

    // The first pick stays pending while the picker is open, and a second pick during that time is
    // rejected with PICKER_ACTIVE.
    val picked = PromiseImpl()
    ringtone.pickRingtone(null, picked)
    assertEquals("PICKER_ACTIVE", settle { ringtone.pickRingtone(null, it) }.code)
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
    // The picker result is delivered to the activity; the pending promise resolves with the picked
    // URI, which is also saved as the preference.
    shadowOf(activity).receiveResult(
      request.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://tone/2"))
    )
    assertEquals("content://tone/2", (picked.value as ReadableMap).getString("uri"))
    assertEquals("content://tone/2", prefs.getString("uri", null))

    // Cancelling the picker settles the promise with no value, and this pick was not refused, so
    // the finished first pick no longer blocks new ones.
    val cancelled = PromiseImpl()
    ringtone.pickRingtone("content://tone/2", cancelled)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertTrue(cancelled.isSettled)
    assertNull(cancelled.value)
  }

  @Test
  fun richTextInputCopiesCommittedImageAndSendsRichContent() {
    val activity = Host.launch().get()
    val themed = ThemedReactContext(app.reactHost.reactContext, activity, 3)
    val manager = app.reactHost.viewManagers.filterIsInstance<DorroLorRichTextInputManager>().single()
    // The native event name topRichContent reaches JavaScript as the onRichContent prop.
    assertEquals(mapOf("registrationName" to "onRichContent"), manager.getExportedCustomDirectEventTypeConstants()["topRichContent"])
    // 11 becomes the view tag that the emitted event must carry.
    val input = manager.createView(11, themed)
    activity.findViewById<ViewGroup>(android.R.id.content).addView(input)
    val events = mutableListOf<Event<*>>()
    app.reactHost.reactContext.eventDispatcher.addListener { events.add(it) }

    val image = Uri.parse("content://keyboard/sticker")
    // The keyboard's content URI serves 300 bytes, the size the event must report.
    shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(ByteArray(300) { 7 }))
    val editorInfo = EditorInfo()
    val connection = input.onCreateInputConnection(editorInfo)!!
    val content = InputContentInfoCompat(image, ClipDescription("sticker", arrayOf("image/png")), null)
    // The same content is committed twice and both commits are accepted. The extra sleep and idle
    // after the first event give a second event time to arrive, so single checks that only one is
    // sent.
    repeat(2) { assertTrue(InputConnectionCompat.commitContent(connection, editorInfo, content, 0, null)) }
    Host.idleUntil { events.isNotEmpty() }
    Thread.sleep(100)
    Host.idle()
    val event = events.single()
    assertEquals(DorroLorRichContentEvent.EVENT_NAME, event.getEventName())
    assertEquals(11, event.viewTag)
    val data = event.getEventData()!!
    // The image is copied into files/DorroLor/chat-media with a .png name, although the source URI
    // has no extension.
    val file = File(Uri.parse(data.getString("uri")).path!!)
    assertEquals(File(app.filesDir, "DorroLor/chat-media"), file.parentFile)
    assertTrue(file.name.endsWith(".png"))
    assertEquals(300.0, data.getDouble("size"), 0.0)
  }

  @Test
  fun rtfWebViewSelectionMenuShowsNoItemsAndRunsNone() {
    val activity = Host.launch().get()
    val manager = app.reactHost.viewManagers.filterIsInstance<DorroLorRtfWebViewManager>().single()
    val wrapper = manager.createView(12, ThemedReactContext(app.reactHost.reactContext, activity)) as RNCWebViewWrapper
    var clicked = false
    val sizes = mutableListOf<Int>()
    // Acts as the web view's parent: whatever callback reaches startActionModeForChild is driven
    // by hand against an empty popup menu, recording the item count after create and after
    // prepare.
    val host = object : FrameLayout(activity) {
      override fun startActionModeForChild(child: View, callback: ActionMode.Callback, type: Int): ActionMode? {
        val menu = PopupMenu(context, child).menu
        assertTrue(callback.onCreateActionMode(null, menu))
        sizes.add(menu.size())
        callback.onPrepareActionMode(null, menu)
        sizes.add(menu.size())
        assertTrue(callback.onActionItemClicked(null, menu.add("Share")))
        return null
      }
    }
    host.addView(wrapper)
    // The web view's own callback adds Copy and Select all and records clicks. listOf(0, 0) and
    // clicked false show that the callback reaching the parent adds neither item and does not pass
    // clicks on, while still reporting them as handled.
    wrapper.webView.startActionMode(object : ActionMode.Callback {
      override fun onCreateActionMode(mode: ActionMode?, menu: Menu) = menu.add("Copy") != null
      override fun onPrepareActionMode(mode: ActionMode?, menu: Menu) = menu.add("Select all") != null
      override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
        clicked = true
        return true
      }
      override fun onDestroyActionMode(mode: ActionMode?) = Unit
    })
    assertEquals(listOf(0, 0), sizes)
    assertFalse(clicked)
  }

  @Test
  fun hvChallengeSpeaksAndScoresOneActionClip() {
    Host.launch()
    val hv = Host.module<DorroLorHVChallengeModule>()
    // Before the TextToSpeech engine reports its init, speak resolves false.
    assertEquals(false, settle { hv.speak("Turn your head", it) }.value)
    val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // 0 is TextToSpeech.SUCCESS, so the engine counts as ready from here.
    speech.onInitListener.onInit(0)
    // This call is left pending until the next speak settles it; the 300-character prompt is cut
    // to 220 characters before it is spoken.
    val first = PromiseImpl().also { hv.speak("Look at the camera", it) }
    assertEquals(true, settle { hv.speak("x".repeat(300), it) }.value)
    assertTrue(first.isSettled)
    assertEquals(220, speech.lastSpokenText.length)

    clip("content://hv/turn", 2_000)
    // Registers 14 frames at index/15 of the 2,000 ms clip, given in microseconds: index 1 is at
    // 133,333 and index 14 at 1,866,666. Frames 1 to 7 carry blue 128 and frames 8 to 14 blue 200,
    // so the yaw changes partway through.
    for (index in 1..14) {
      val time = 2_000L * index * 1_000L / 15
      ShadowMediaMetadataRetriever.addScaledFrame(source("content://hv/turn"), time, 480, 640, frame(if (index <= 7) 128 else 200))
    }
    val turn = settle { hv.evaluateStep("content://hv/turn", "turn", it) }.value as ReadableMap
    // All 14 frames count as centered, and the yaw change gives turnDirection 1.
    assertEquals("accepted", turn.getString("status"))
    assertEquals(14, turn.getInt("framesCentered"))
    assertEquals(1, turn.getInt("turnDirection"))
    // Scoring the same clip for other actions gives almost for smile and retry for blink, and an
    // unknown action name is rejected.
    assertEquals("almost", (settle { hv.evaluateStep("content://hv/turn", "smile", it) }.value as ReadableMap).getString("status"))
    assertEquals("retry", (settle { hv.evaluateStep("content://hv/turn", "blink", it) }.value as ReadableMap).getString("status"))
    assertEquals("HV_ACTION_INVALID", settle { hv.evaluateStep("content://hv/turn", "jump", it) }.code)
    // A 1,000 ms clip with no registered frames is rejected for center with HV_STEP_ASSESSMENT.
    clip("content://hv/short", 1_000)
    assertEquals("HV_STEP_ASSESSMENT", settle { hv.evaluateStep("content://hv/short", "center", it) }.code)
  }

  @Test
  fun hvChallengePicksFrontalFrameAndMergesClips() {
    Host.launch()
    val hv = Host.module<DorroLorHVChallengeModule>()
    val live = "content://hv/live"
    clip(live, 12_000)
    // Gives an offset in microseconds at a fraction of the 12,000 ms clip; for example, at(0.36)
    // is 4,320,000.
    fun at(ratio: Double) = (12_000 * 1_000.0 * ratio).toLong()
    // The candidates are a face with blue 200 at 10%, a single blue-128 face at 36% and two faces
    // at 45%; only 36% also has a full-size frame, a 64x80 pixel pattern, registered through
    // addFrame.
    ShadowMediaMetadataRetriever.addScaledFrame(source(live), at(0.10), 640, 800, frame(200))
    ShadowMediaMetadataRetriever.addScaledFrame(source(live), at(0.36), 640, 800, frame(128))
    ShadowMediaMetadataRetriever.addScaledFrame(source(live), at(0.45), 640, 800, frame(128, 128))
    val full = Bitmap.createBitmap(64, 80, Bitmap.Config.ARGB_8888)
    for (x in 0 until 64) for (y in 0 until 80) full.setPixel(x, y, Color.rgb((x * 37 + y * 11) % 256, x * y % 256, x * 13 % 256))
    ShadowMediaMetadataRetriever.addFrame(source(live), at(0.36), full)
    // The picked frame is written to a file of at least 4,096 bytes, while a clip with no frames
    // fails with HV_LIVE_FRAME.
    val picked = settle { hv.extractComparisonFrame(live, it) }.value as String
    assertTrue(File(Uri.parse(picked).path!!).length() >= 4_096)
    clip("content://hv/empty", 12_000)
    assertEquals("HV_LIVE_FRAME", settle { hv.extractComparisonFrame("content://hv/empty", it) }.code)

    for ((name, mime) in listOf("a" to "video/avc", "b" to "video/avc", "c" to "video/hevc")) {
      // Each URI gets one 48x64 video track of 3,000 sample bytes; a and b are video/avc, and c is
      // video/hevc.
      ShadowMediaExtractor.addTrack(source("content://hv/$name"), MediaFormat.createVideoFormat(mime, 48, 64), ByteArray(3_000) { it.toByte() })
    }
    fun merge(vararg names: String) = settle { promise ->
      hv.mergeVideos(Arguments.createArray().apply { names.forEach { pushString("content://hv/$it") } }, promise)
    }
    // Two tracks of the same type merge into a file of at least 4,096 bytes, where their samples
    // alone come to 6,000. A single clip, or clips of different types, fail with HV_VIDEO_COMBINE.
    assertTrue(File(Uri.parse(merge("a", "b").value as String).path!!).length() >= 4_096)
    assertEquals("HV_VIDEO_COMBINE", merge("a").code)
    assertEquals("HV_VIDEO_COMBINE", merge("a", "c").code)
  }
}
