/*
 * Handles incoming-call broadcasts. An answer or decline action stops the ringtone and saves the
 * pending action. Decline then cancels the incoming notification and sends the decline to the
 * server on a background thread, while answer opens MainActivity with the call details. Any other
 * broadcast opens MainActivity as a two-activity stack, a task root plus one carrying the call
 * extras. Missing string extras become empty, and a missing caller name becomes "DorroLor".
 */
package com.dorrolor.os.staging

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Receives incoming-call wake broadcasts and opens the incoming-call interface, or handles an
 * answer or decline action.
 */
class DorroLorCallWakeReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    Log.d("DorroLorFCM", "CallWakeReceiver triggered")
    // A missing callId becomes "", and that value still goes to stop and save; a decline with it
    // is then refused locally because it is blank.
    val callId = intent.getStringExtra("callId") ?: ""
    val callerId = intent.getStringExtra("callerId") ?: ""
    val callerName = intent.getStringExtra("callerName") ?: "DorroLor"
    val callerAvatar = intent.getStringExtra("callerAvatar") ?: ""
    val calleeSaUserId = intent.getStringExtra("calleeSaUserId") ?: ""
    val callActionToken = intent.getStringExtra("callActionToken") ?: ""
    val isVideo = intent.getBooleanExtra("isVideo", false)
    val action = intent.getStringExtra("action") ?: ""

    // Actions are compared exactly and are case-sensitive; any other value, including none, shows
    // the incoming-call interface.
    if (action == "decline" || action == "answer") {
      DorroLorIncomingRingtoneController.stop(callId)
      DorroLorPendingCallAction.save(context, callId, action)
      val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (action == "decline") {
        // The notification with id 9100 is cancelled before the request, so it is gone even if the
        // request fails or is refused.
        notificationManager.cancel(9100)
        // goAsync keeps the broadcast alive until finish, and the finally block calls finish even
        // if the post throws; the request's 7-second connect and read timeouts put a limit on how
        // long this takes.
        val pendingResult = goAsync()
        Thread {
          try {
            postAuthoritativeDecline(callId, calleeSaUserId, callActionToken)
          } finally {
            pendingResult.finish()
          }
        }.start()
      } else {
        val callIntent = Intent(context, MainActivity::class.java).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
          putExtra("callId", callId)
          putExtra("callerId", callerId)
          putExtra("callerName", callerName)
          putExtra("callerAvatar", callerAvatar)
          putExtra("isVideo", isVideo)
          putExtra("callAction", action)
          // The cameraEnabled flag is passed on only for answer, and it defaults to true when it
          // is missing.
          putExtra("cameraEnabled", intent.getBooleanExtra("cameraEnabled", true))
        }
        context.startActivity(callIntent)
      }
      return
    }

    // startActivities from a non-activity context needs NEW_TASK on the first intent. The flags
    // here start a fresh task root, and callIntent is placed above it with the call details.
    val stackIntent =
      Intent(context, MainActivity::class.java).apply {
        addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
      }
    val callIntent =
      Intent(context, MainActivity::class.java).apply {
        putExtra("callId", callId)
        putExtra("callerId", callerId)
        putExtra("callerName", callerName)
        putExtra("callerAvatar", callerAvatar)
        putExtra("isVideo", isVideo)
      }

    // If the stack cannot be started, the error is only logged and the broadcast ends.
    try {
      context.startActivities(arrayOf(stackIntent, callIntent))
      Log.d("DorroLorFCM", "CallWakeReceiver opened the single React Native incoming-call interface")
    } catch (error: Exception) {
      Log.e("DorroLorFCM", "CallWakeReceiver failed to create incoming-call task stack", error)
    }
  }

  private fun postAuthoritativeDecline(
    callId: String,
    calleeSaUserId: String,
    callActionToken: String
  ) {
    // All three signed fields are needed; isBlank also rejects strings made only of whitespace.
    if (callId.isBlank() || calleeSaUserId.isBlank() || callActionToken.isBlank()) {
      Log.e("DorroLorFCM", "decline rejected locally: signed fields missing")
      return
    }
    var connection: HttpURLConnection? = null
    try {
      connection = URL("https://dev-api.example/push/call-action").openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.connectTimeout = 7000
      connection.readTimeout = 7000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      val requestBody = JSONObject().apply {
        put("callId", callId)
        put("calleeSaUserId", calleeSaUserId)
        put("action", "decline")
        put("callActionToken", callActionToken)
      }.toString()
      // use closes the output stream after the UTF-8 JSON body is written, and reading
      // responseCode then completes the request.
      connection.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }
      val code = connection.responseCode
      // Only a 2xx code counts as accepted; any other code is logged and not retried.
      if (code in 200..299) Log.d("DorroLorFCM", "authoritative decline accepted callId=$callId") else Log.e("DorroLorFCM", "authoritative decline failed code=$code callId=$callId")
    } catch (error: Exception) {
      Log.e("DorroLorFCM", "authoritative decline request failed", error)
    } finally {
      // The connection is closed in every case, including after an exception.
      connection?.disconnect()
    }
  }
}
