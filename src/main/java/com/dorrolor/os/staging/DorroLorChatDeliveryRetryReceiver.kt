/*
 * Retries delivery receipts queued as JSON strings in a private preferences set: each alarm
 * broadcast posts every queued receipt to the delivery endpoint on a background thread, removes
 * those answered with a 2xx status, and then either cancels the alarm when the set is empty or
 * schedules another one a minute later. The schedule and cancel helpers share one request code and
 * intent, so at most one retry alarm exists at a time.
 */
package com.dorrolor.os.staging

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class DorroLorChatDeliveryRetryReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val appContext = context.applicationContext
    // goAsync keeps the broadcast alive past onReceive; finish runs in the finally block so it is
    // released on success and on failure.
    val pendingResult = goAsync()
    Thread {
      try {
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Iterates over a copy, because the set returned by preferences must not be modified in
        // place.
        val queued = prefs.getStringSet(ITEMS, emptySet())?.toSet().orEmpty()
        queued.forEach { receipt ->
          if (post(receipt)) {
            // Re-reads the set under the lock so receipts added while posting are kept when this
            // one is removed.
            synchronized(receiptLock) {
              val current = prefs.getStringSet(ITEMS, emptySet())?.toMutableSet() ?: mutableSetOf()
              current.remove(receipt)
              prefs.edit().putStringSet(ITEMS, current).commit()
            }
          }
        }
        val remaining = prefs.getStringSet(ITEMS, emptySet())
        if (remaining.isNullOrEmpty()) cancel(appContext) else schedule(appContext)
      } catch (error: Exception) {
        Log.w(TAG, "durable delivery retry failed", error)
        schedule(appContext)
      } finally {
        pendingResult.finish()
      }
    }.start()
  }

  private fun post(receipt: String): Boolean {
    var connection: HttpURLConnection? = null
    return try {
      // messageId is used only in log lines; malformed JSON throws, returns false and leaves the
      // receipt queued for the next alarm.
      val messageId = JSONObject(receipt).optString("messageId")
      connection = URL("https://dev-api.example/push/message-delivered")
        .openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.connectTimeout = 7_000
      connection.readTimeout = 7_000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.outputStream.use { it.write(receipt.toByteArray(Charsets.UTF_8)) }
      val code = connection.responseCode
      if (code in 200..299) {
        Log.d(TAG, "durable delivery acknowledged messageId=$messageId")
        true
      } else {
        Log.w(TAG, "durable delivery rejected code=$code messageId=$messageId")
        false
      }
    } catch (error: Exception) {
      Log.w(TAG, "durable delivery attempt failed", error)
      false
    } finally {
      connection?.disconnect()
    }
  }

  companion object {
    private const val TAG = "DorroLorChatDelivery"
    private const val PREFS = "dorrolor_pending_delivery_receipts"
    private const val ITEMS = "items"
    private const val REQUEST_CODE = 9142
    private const val RETRY_MS = 60_000L
    /**
     * Public so writers of the same preference set can share it with the removal step here.
     */
    val receiptLock = Any()

    fun schedule(context: Context, delayMs: Long = RETRY_MS) {
      try {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = PendingIntent.getBroadcast(
          context,
          REQUEST_CODE,
          Intent(context, DorroLorChatDeliveryRetryReceiver::class.java),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.setAndAllowWhileIdle(
          AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(5_000),
          pending,
        )
      } catch (error: Exception) {
        Log.w(TAG, "could not schedule durable delivery retry", error)
      }
    }

    fun cancel(context: Context) {
      try {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE yields null when no alarm was scheduled, so cancelling never creates a
        // PendingIntent.
        PendingIntent.getBroadcast(
          context,
          REQUEST_CODE,
          Intent(context, DorroLorChatDeliveryRetryReceiver::class.java),
          PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.let {
          alarmManager.cancel(it)
          it.cancel()
        }
      } catch (_: Exception) {
      }
    }
  }
}
