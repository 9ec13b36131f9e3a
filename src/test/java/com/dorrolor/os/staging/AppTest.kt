/*
 * Robolectric tests that start the app through Host and check its wiring: the React host and what
 * it registers, the launch overlay, picture-in-picture gating, share and launch data that can be
 * read only once, and embedded features that run on their own hosts. Host.settle hands each bridge
 * call a promise and returns what it settled with, read as value or code. MainActivity and
 * DorroLorCallService keep flags in static fields, so a test that sets them must put them back.
 */
package com.dorrolor.os.staging

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import com.dorrolor.os.staging.Host.settle
import com.dorrolor.os.staging.sbembedded.EmbeddedSbnActivity
import com.dorrolor.os.staging.sbembedded.EmbeddedSbnBridgeModule
import com.dorrolor.os.staging.stitchmanagerembedded.EmbeddedStitchManagerActivity
import com.dorrolor.os.staging.stitchmanagerembedded.EmbeddedStitchManagerBridgeModule
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.ReadableMap
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * MainActivity adds its overlay with addContentView after the React root, so the overlay is
   * child 1 and dismissal leaves one child.
   */
  private fun content(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)

  @Test
  fun startCreatesHostAndShowsLaunchOverlay() {
    val activity = Host.launch().get()
    val app = activity.application as MainApplication
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    assertTrue(LiveKitReactNative.audioType is AudioType.CommunicationAudioType)
    // These counts cover every module and view manager the host registers, so adding or dropping a
    // package changes them.
    assertEquals(10, app.reactHost.nativeModules.size)
    assertEquals(2, app.reactHost.viewManagers.size)
    assertSame(activity, app.reactHost.reactContext.currentActivity)
    assertTrue(content(activity).getChildAt(1) is ImageView)
  }

  @Test
  fun launchDismissHidesOverlay() {
    val activity = Host.launch().get()
    Host.module<DorroLorLaunchModule>().dismiss()
    // Only the React root remains once the launch module's dismiss has run.
    assertEquals(1, content(activity).childCount)
  }

  @Test
  fun pictureInPictureNeedsConnectedVideoCallAndRunningService() {
    Host.launch()
    val pip = Host.module<DorroLorPiPModule>()
    pip.setConnectedVideoCallActive(true, true)
    assertTrue(MainActivity.dorroLorCameraWanted)
    // Eligibility needs both the connected-video flag and a running call service, so with the
    // service flag false entry is refused even though the call flag is set.
    DorroLorCallService.foregroundRunning = false
    assertEquals(false, settle { pip.enterPictureInPicture(it) }.value)
    DorroLorCallService.foregroundRunning = true
    // The flags are static and outlive this test, so the finally block resets them even when an
    // assertion fails.
    try {
      assertEquals(true, settle { pip.enterPictureInPicture(it) }.value)
      assertEquals(true, settle { pip.isInPictureInPicture(it) }.value)
      assertEquals(true, settle { pip.setCallFullScreen(true, it) }.value)
    } finally {
      DorroLorCallService.foregroundRunning = false
      pip.setConnectedVideoCallActive(false, false)
    }
  }

  @Test
  fun sharePayloadIsReadOnce() {
    val streams = arrayListOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
    Host.launch(
      Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putExtra(Intent.EXTRA_TEXT, "look")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
    )
    val share = Host.module<DorroLorShareIntentModule>()
    val payload = settle { share.getShareIntent(it) }.value as ReadableMap
    assertEquals(listOf("content://media/1", "content://media/2"), payload.getArray("uris")!!.toArrayList())
    assertEquals("look", payload.getString("text"))
    // A share without a subject still yields the key, as an empty string.
    assertEquals("", payload.getString("subject"))
    // The second read gives null because the first one consumed the payload.
    assertNull(settle { share.getShareIntent(it) }.value)
  }

  @Test
  fun shareOfAStreamThatIsNotAUriRejects() {
    Host.launch(
      Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Intent()))
    )
    // EXTRA_STREAM here holds an Intent instead of a Uri, which must reject with
    // SHARE_INTENT_ERROR.
    assertEquals("SHARE_INTENT_ERROR", settle { Host.module<DorroLorShareIntentModule>().getShareIntent(it) }.code)
  }

  @Test
  fun launchExtrasAreReadOnceAndBlankOnesLeft() {
    val activity = Host.launch(Intent(Intent.ACTION_VIEW).putExtra("callId", "c1").putExtra("chatId", " ")).get()
    val share = Host.module<DorroLorShareIntentModule>()
    // An ACTION_VIEW intent is not a share, so getShareIntent resolves null while the extras stay
    // for consumeLaunchIntentData.
    assertNull(settle { share.getShareIntent(it) }.value)
    val data = settle { share.consumeLaunchIntentData(it) }.value as ReadableMap
    // Only non-blank extras come back: chatId is a single space, so the map holds callId alone.
    assertEquals(mapOf("callId" to "c1"), data.toHashMap())
    assertNull(settle { share.consumeLaunchIntentData(it) }.value)
    // The blank extra is left on the activity's intent untouched.
    assertEquals(" ", activity.intent.getStringExtra("chatId"))
  }

  @Test
  fun embeddedFeaturesRunOnTheirOwnHostsAndReturnThroughDeepLink() {
    val app = Host.launch().get().application as MainApplication
    for (type in listOf(EmbeddedSbnActivity::class.java, EmbeddedStitchManagerActivity::class.java)) {
      val feature: ReactActivity = Robolectric.buildActivity(type).setup().get()
      val host = feature.reactActivityDelegate.getReactHost()!!
      assertNotSame(app.reactHost, host)
      assertSame(feature, host.reactContext.currentActivity)
      val bridge = host.nativeModules.first()
      // The two bridge classes are matched one by one, so openBaseRoute is called on each concrete
      // type.
      val result = settle {
        when (bridge) {
          is EmbeddedSbnBridgeModule -> bridge.openBaseRoute("chat", "{\"id\":1}", it)
          is EmbeddedStitchManagerBridgeModule -> bridge.openBaseRoute("chat", "{\"id\":1}", it)
        }
      }
      assertEquals(true, result.value)
      val next = shadowOf(feature).nextStartedActivity
      assertEquals(MainActivity::class.java.name, next.component!!.className)
      // substringBefore('?') drops the query, so this compares the scheme, host and path only; the
      // payload is checked next as a query parameter.
      assertEquals("structappstaging://feature-return", next.data.toString().substringBefore('?'))
      assertEquals("{\"id\":1}", next.data!!.getQueryParameter("payload"))
      // The return must start MainActivity without FLAG_ACTIVITY_NEW_TASK.
      assertFalse(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
  }
}
