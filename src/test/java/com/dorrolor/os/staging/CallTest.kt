/*
 * Robolectric tests for the call features: the call foreground service and its media-readiness
 * wait, pending call actions kept per call, presentation, DTMF, battery and audio-route reporting,
 * do-not-disturb call protection with cellular screening, the wake receiver, and the incoming-call
 * screen with its ringtone. The incoming screen is built through ringing and its buttons are
 * clicked by label through find. Server posts are read from DevApiServer.received. After each
 * test, reset stops the ringtone controller and clears the static call flags so nothing leaks into
 * the next test.
 */
package com.dorrolor.os.staging

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.telecom.Call
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorrolor.os.staging.Host.settle
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import standin.DevApiServer

@RunWith(RobolectricTestRunner::class)
class CallTest {
  private val app get() = Host.context as MainApplication

  @After
  fun reset() {
    DorroLorIncomingRingtoneController.stop()
    DorroLorCallService.foregroundRunning = false
    MainActivity.dorroLorActiveCallPresentation = false
  }

  /**
   * Advances the paused main looper's clock, running every task posted to fire within that many
   * seconds.
   */
  private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  /**
   * Depth-first: a matching TextView is returned as is, a ViewGroup returns the first match among
   * its children in index order, and any other view gives null.
   */
  private fun find(view: View, text: String): View? = when {
    view is TextView && view.text == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
  }

  /**
   * Defaults to call c1 expiring 30 seconds ahead; extras runs after the defaults, so it can
   * replace callId or remove expiresAtMs.
   */
  private fun ringing(extras: Intent.() -> Unit = {}) =
    Robolectric.buildActivity(
      DorroLorIncomingCallActivity::class.java,
      Intent(Host.context, DorroLorIncomingCallActivity::class.java)
        .putExtra("callId", "c1").putExtra("callerName", "Ann Lee")
        .putExtra("expiresAtMs", System.currentTimeMillis() + 30_000).apply(extras)
    ).setup().get()

  private fun awaitRequest(callId: String): JSONObject {
    // A request matches when its path is /push/call-action and its body text contains callId
    // anywhere.
    fun request() = DevApiServer.received.firstOrNull { it.first == "/push/call-action" && callId in it.second }
    // Keeps idling until the matching post arrives, then parses its body as JSON.
    Host.idleUntil { request() != null }
    return JSONObject(request()!!.second)
  }

  @Test
  fun callServiceStartWaitsForMediaReadinessAndStops() {
    Host.launch()
    val calls = Host.module<DorroLorCallServiceModule>()
    val waiting = PromiseImpl()
    calls.start("Call", null, waiting)
    // The rejection is checked after three seconds of looper time, while RECORD_AUDIO is not yet
    // granted.
    idleFor(3)
    assertEquals("CALL_MEDIA_NOT_READY", waiting.code)

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val promise = PromiseImpl()
    calls.start("Video call", "Ann", promise)
    val intent = shadowOf(app).nextStartedService
    assertEquals(DorroLorCallService::class.java.name, intent.component!!.className)
    // With the permission granted, start sends the service intent but leaves the promise pending
    // while the service has not run.
    assertFalse(promise.isSettled)
    val service = Robolectric.buildService(DorroLorCallService::class.java, intent).create().startCommand(0, 1)
    // After startCommand the service counts as running, and a new start resolves true.
    assertEquals(true, settle { calls.start("Video call", "Ann", it) }.value)
    val health = settle { calls.getCallDeviceHealth(it) }.value as ReadableMap
    assertTrue(health.getBoolean("foregroundServiceRunning"))

    assertEquals(true, settle { calls.stop(it) }.value)
    assertEquals(DorroLorCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    // Once destroyed, the service no longer reports media as ready.
    assertFalse(DorroLorCallService.mediaReady(false))
  }

  @Test
  fun pendingCallActionsKeepAnswerAndTerminalAndAreReadOnce() {
    Host.launch()
    val calls = Host.module<DorroLorCallServiceModule>()
    DorroLorPendingCallAction.save(app, "c1", "answer", false)
    // A later show for the same call does not replace the saved answer, which keeps its camera
    // flag false.
    DorroLorPendingCallAction.save(app, "c1", "show")
    val peeked = settle { calls.peekPendingCallAction(it) }.value as ReadableMap
    assertEquals("answer", peeked.getString("action"))
    assertFalse(peeked.getBoolean("cameraEnabled"))
    // Acknowledging needs the stored action: show returns false and leaves the entry, answer
    // returns true and removes it.
    assertEquals(false, settle { calls.acknowledgePendingCallAction("c1", "show", it) }.value)
    assertEquals(true, settle { calls.acknowledgePendingCallAction("c1", "answer", it) }.value)
    assertNull(settle { calls.peekPendingCallAction(it) }.value)

    DorroLorPendingCallAction.saveTerminal(app, "c2", "missed", "timeout", "system", "2026-12-24")
    // The terminal entry likewise survives a later decline, and consume hands it back once with
    // its reason.
    DorroLorPendingCallAction.save(app, "c2", "decline")
    val consumed = settle { calls.consumePendingCallAction(it) }.value as ReadableMap
    assertEquals("terminal", consumed.getString("action"))
    assertEquals("timeout", consumed.getString("terminationReason"))
    assertNull(settle { calls.consumePendingCallAction(it) }.value)

    settle { calls.confirmIncomingCallPresented("c3", it) }
    // Confirming records the call as presented, as isPresented then shows.
    assertTrue(DorroLorPendingCallAction.isPresented(app, "c3"))
  }

  @Test
  fun presentationDismissTonesBatteryAndRoutes() {
    val activity = Host.launch().get()
    val calls = Host.module<DorroLorCallServiceModule>()
    assertEquals(true, settle { calls.setActiveCallPresentation(true, "c1", it) }.value)
    // Turning presentation on also records the call id on MainActivity's companion.
    assertEquals("c1", MainActivity.dorroLorActiveCallId)
    assertTrue((settle { calls.getCallPresentationState(it) }.value as ReadableMap).getBoolean("active"))

    assertEquals(true, settle { calls.dismissIncomingCall("c1", it) }.value)
    val dismiss = shadowOf(app).broadcastIntents.last()
    assertEquals(DorroLorIncomingCallActivity.ACTION_DISMISS, dismiss.action)
    assertEquals("c1", dismiss.getStringExtra("callId"))
    // The dismiss broadcast targets the incoming-call screen for c1; the main activity keeps
    // running.
    assertFalse(activity.isFinishing)

    assertEquals(true, settle { calls.playDtmfTone("12", it) }.value)
    assertEquals(false, settle { calls.playDtmfTone("", it) }.value)
    // Only TONE_DTMF_1 was played, so of "12" just the first digit sounds, and the empty string
    // plays nothing and resolves false.
    assertEquals(listOf(android.media.ToneGenerator.TONE_DTMF_1), ShadowToneGenerator.getPlayedTones().map { it.type() })

    app.sendStickyBroadcast(
      Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
        .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
    )
    val battery = settle { calls.getBatteryStatus(it) }.value as ReadableMap
    // Percent is level over scale: 37 of 50 gives 37 × 100 / 50 = 74.
    assertEquals(74, battery.getInt("percent"))
    // A full battery still counts as charging, and 74 percent is not low.
    assertTrue(battery.getBoolean("charging"))
    assertFalse(battery.getBoolean("low"))

    // With no Bluetooth device present, asking for that route rejects and the route list reports
    // it absent.
    assertEquals("BLUETOOTH_AUDIO_UNAVAILABLE", settle { calls.setAudioRoute("bluetooth", it) }.code)
    assertFalse((settle { calls.getAudioRoutes(it) }.value as ReadableMap).getBoolean("bluetooth"))
  }

  @Test
  fun callProtectionSilencesAndScreensCellularCallsUntilInactive() {
    Host.launch()
    val calls = Host.module<DorroLorCallServiceModule>()
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    shadowOf(manager).setNotificationPolicyAccessGranted(true)
    // The priority filter set here is the one that must come back once protection ends.
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    assertEquals(true, settle { calls.hasNotificationPolicyAccess(it) }.value)
    settle { calls.configureCallProtection(true, true, it) }
    settle { calls.setCallProtectionActive(true, it) }
    // Active protection switches the filter to none, silencing all interruptions.
    assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, manager.currentInterruptionFilter)

    val screening = Robolectric.buildService(DorroLorCellularCallScreeningService::class.java).create().get()
    val incoming = CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING).build()
    fun screen(): Boolean {
      screening.onScreenCall(incoming)
      // Reads whether the service's last response disallowed the call.
      return shadowOf(screening).lastRespondToCallInput.get().callResponse.disallowCall
    }
    // While protection is active an incoming cellular call is disallowed; after it ends the
    // earlier filter returns and calls pass.
    assertTrue(screen())
    settle { calls.setCallProtectionActive(false, it) }
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, manager.currentInterruptionFilter)
    assertFalse(screen())

    // The screened call left an event that can be consumed once; the number is passed as a Double,
    // the type React Native uses for JavaScript numbers.
    val event = settle { calls.consumeRecentCellularCallEvent(60_000.0, it) }.value as ReadableMap
    assertEquals("cellular_incoming", event.getString("type"))
    assertNull(settle { calls.consumeRecentCellularCallEvent(60_000.0, it) }.value)
  }

  @Test
  fun callWakeOpensMainActivityOverTaskRootOrWithAnswer() {
    // No activity is launched here, so the receiver starts its activities from the application.
    Host.prepare()
    app.sendBroadcast(Intent(app, DorroLorCallWakeReceiver::class.java).putExtra("callId", "w1"))
    Host.idle()
    // Start order is not fixed by the test, so the two intents are sorted by flags and the one
    // with larger flags is taken as the root, which must carry FLAG_ACTIVITY_NEW_TASK and no
    // extras.
    val (call, root) = List(2) { shadowOf(app).nextStartedActivity }.sortedBy { it.flags }
    assertTrue(root.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertNull(root.extras)
    assertEquals("w1", call.getStringExtra("callId"))
    // With no caller name in the broadcast, the call intent names the caller DorroLor.
    assertEquals("DorroLor", call.getStringExtra("callerName"))

    app.sendBroadcast(Intent(app, DorroLorCallWakeReceiver::class.java).putExtra("callId", "w1").putExtra("action", "answer"))
    Host.idle()
    val answer = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, answer.component!!.className)
    assertEquals("answer", answer.getStringExtra("callAction"))
    // An answer also stores the pending action, readable through peek.
    assertEquals("answer", DorroLorPendingCallAction.peek(app)!!.action)
  }

  @Test
  fun incomingCallAnswerHandsCallToMainActivity() {
    val players = mutableListOf<ShadowMediaPlayer>()
    // Every media source reports a 30-second duration, so the shadow players can prepare and play;
    // each created player is collected.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    val activity = ringing()
    assertTrue(players.single().isReallyPlaying)
    find(activity.window.decorView, "☎")!!.performClick()
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertEquals("answer", started.getStringExtra("callAction"))
    // A call answered by this button without isVideo still passes cameraEnabled true.
    assertTrue(started.getBooleanExtra("cameraEnabled", false))
    assertTrue(activity.isFinishing)
    // Answering finishes the screen, ends the ringtone player and saves c1 as the pending call.
    assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    assertEquals("c1", DorroLorPendingCallAction.peek(activity)!!.callId)

    val video = ringing { putExtra("isVideo", true).putExtra("callId", "c2") }
    find(video.window.decorView, "Answer with camera off")!!.performClick()
    // The camera-off choice reaches both the started intent and the saved pending action.
    assertFalse(shadowOf(video).nextStartedActivity.getBooleanExtra("cameraEnabled", true))
    assertFalse(DorroLorPendingCallAction.peek(video)!!.cameraEnabled)
  }

  @Test
  fun incomingCallDeclinePostsToServerThroughWakeReceiver() {
    Host.prepare()
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val activity = ringing { putExtra("callId", "d1").putExtra("calleeSaUserId", "u1").putExtra("callActionToken", "t1") }
    find(activity.window.decorView, "\u2315")!!.performClick()
    assertTrue(activity.isFinishing)
    Host.idle()
    // The decline post carries the callee id and action token taken from the ringing extras.
    val body = awaitRequest("d1")
    assertEquals("decline", body.getString("action"))
    assertEquals("u1", body.getString("calleeSaUserId"))
    assertEquals("t1", body.getString("callActionToken"))
    assertEquals("decline", DorroLorPendingCallAction.peek(app)!!.action)
    // No notification is left behind after the decline.
    assertEquals(0, shadowOf(manager).size())
  }

  @Test
  fun incomingCallClosesOnMatchingDismissTimeoutOrMissingExpiry() {
    val activity = ringing()
    app.sendBroadcast(Intent(DorroLorIncomingCallActivity.ACTION_DISMISS).putExtra("callId", "other"))
    Host.idle()
    // A dismiss for another call id is ignored; only the matching one closes the screen.
    assertFalse(activity.isFinishing)
    app.sendBroadcast(Intent(DorroLorIncomingCallActivity.ACTION_DISMISS).putExtra("callId", "c1"))
    Host.idle()
    assertTrue(activity.isFinishing)

    val timed = ringing()
    // Expiry is 30 seconds ahead: after 29 seconds the screen is still open, and by 31 it has
    // closed.
    idleFor(29)
    assertFalse(timed.isFinishing)
    idleFor(2)
    assertTrue(timed.isFinishing)

    // Without expiresAtMs the screen closes during setup.
    assertTrue(ringing { removeExtra("expiresAtMs") }.isFinishing)
  }

  @Test
  fun ringtoneControllerRingsOneCallUntilStopOrExpiry() {
    val players = mutableListOf<ShadowMediaPlayer>()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    DorroLorIncomingRingtoneController.start(app, "r1", System.currentTimeMillis() + 5_000)
    assertTrue(players.single().isReallyPlaying)
    // Stopping with another call id leaves r1 ringing.
    DorroLorIncomingRingtoneController.stop("other")
    assertTrue(players.single().isReallyPlaying)
    // The 5-second expiry ends the player once 6 seconds pass.
    idleFor(6)
    assertEquals(ShadowMediaPlayer.State.END, players.single().state)

    // In vibrate mode, read from these preferences, starting r2 creates no new player.
    app.getSharedPreferences("dorrolor_incoming_ringtone", Context.MODE_PRIVATE).edit().putString("mode", "vibrate").commit()
    DorroLorIncomingRingtoneController.start(app, "r2", System.currentTimeMillis() + 5_000)
    assertEquals(1, players.size)
  }
}
