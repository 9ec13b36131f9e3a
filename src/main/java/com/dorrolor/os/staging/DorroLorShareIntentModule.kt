/*
 * Passes data from the launching activity's intent to JavaScript and then strips it from the
 * intent, so each payload is read only once. getShareIntent handles ACTION_SEND and
 * ACTION_SEND_MULTIPLE shares, and consumeLaunchIntentData handles every other intent by copying a
 * fixed list of extras. The two methods split intents by action, so neither returns the other's
 * data.
 */
package com.dorrolor.os.staging

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DorroLorShareIntentModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName(): String = "DorroLorShareIntent"

  @ReactMethod
  fun getShareIntent(promise: Promise) {
    try {
      val activity = context.currentActivity
      val intent = activity?.intent
      val action = intent?.action

      // No activity, no intent or any other action resolves null rather than rejecting.
      if (intent == null || (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE)) {
        promise.resolve(null)
        return
      }

      val map = Arguments.createMap()
      // A missing type, text or subject becomes an empty string, so JS always gets all three keys.
      val mimeType = intent.type ?: ""
      val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
      val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""

      map.putString("mimeType", mimeType)
      map.putString("text", text)
      map.putString("subject", subject)
      // A single share returns one uri string, empty when absent; a multiple share returns a uris
      // array instead, empty when there are no streams.
      if (action == Intent.ACTION_SEND) {
        val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        map.putString("uri", uri?.toString().orEmpty())
      } else {
        val array = Arguments.createArray()
        val streams = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM) ?: arrayListOf()
        // Each item is cast to Uri; an item that is not a Uri throws and rejects the whole call.
        streams.forEach { array.pushString((it as Uri).toString()) }
        map.putArray("uris", array)
      }

      // Clear the share payload so it is not delivered again.
      intent.action = null
      intent.removeExtra(Intent.EXTRA_TEXT)
      intent.removeExtra(Intent.EXTRA_SUBJECT)
      intent.removeExtra(Intent.EXTRA_STREAM)
      promise.resolve(map)
    } catch (error: Exception) {
      promise.reject("SHARE_INTENT_ERROR", error)
    }
  }

  @ReactMethod
  fun consumeLaunchIntentData(promise: Promise) {
    try {
      val activity = context.currentActivity
      val intent = activity?.intent
      val action = intent?.action

      // Share intents are left to getShareIntent.
      if (intent == null || action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE) {
        promise.resolve(null)
        return
      }

      val extras = intent.extras
      if (extras == null) {
        promise.resolve(null)
        return
      }

      val keys = listOf(
        "type",
        "notificationType",
        "conversationId",
        "chatId",
        "contactUid",
        "senderUid",
        "receiverUid",
        "messageId",
        "callId",
        "invitationId",
        "invitation_id",
        "inAppMessageId",
        "in_app_message_id"
      )

      val map = Arguments.createMap()
      var hasData = false

      keys.forEach { key ->
        val value = extras.get(key)?.toString()
        // Blank values are neither returned nor removed; only returned keys are removed, so a
        // second call resolves null for them.
        if (!value.isNullOrBlank()) {
          map.putString(key, value)
          intent.removeExtra(key)
          hasData = true
        }
      }

      // Null means none of the listed keys had a value.
      promise.resolve(if (hasData) map else null)
    } catch (error: Exception) {
      promise.reject("LAUNCH_INTENT_ERROR", error)
    }
  }
}
