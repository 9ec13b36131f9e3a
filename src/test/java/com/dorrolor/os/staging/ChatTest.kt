/*
 * Drives the chat notification flow under Robolectric. A notification is posted, and an action
 * broadcast is sent as a tap would send it. The headless service start that the tap asks for is
 * then run by hand to get the task config that JavaScript would receive. The tests pass that
 * task's operationId to the completion entry points and read the posted notification back. A reply
 * or mute completion takes effect only with the operationId of the task its tap started, and a
 * second tap while that task is pending starts nothing. The last test feeds stored delivery
 * receipts through the retry alarm and checks what stays queued and whether the alarm is kept.
 */
package com.dorrolor.os.staging

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.DevApiServer

@RunWith(RobolectricTestRunner::class)
class ChatTest {
  private val app get() = Host.context
  private val manager get() = app.getSystemService(NotificationManager::class.java)

  /**
   * Creates the channel on each call, since posting on Android 8 and later needs an existing
   * channel; the id passed becomes the notification id that tap and complete refer to.
   */
  private fun post(id: Int) {
    manager.createNotificationChannel(NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_HIGH))
    manager.notify(id, Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon).setContentText("hello").build())
  }

  /**
   * Sends the broadcast a notification action would send: the package is set so it reaches the
   * app's own receiver, with notificationId and a fixed chatId of chat-1 as extras and, for a
   * reply, the text under REPLY_KEY as RemoteInput results. Host.idle then runs the receiver on
   * the main looper before the caller looks for a started service.
   */
  private fun tap(action: String, id: Int, reply: String? = null) {
    val intent = Intent(action).setPackage(app.packageName).putExtra("notificationId", id).putExtra("chatId", "chat-1")
    if (reply != null) {
      RemoteInput.addResultsToIntent(
        arrayOf(RemoteInput.Builder("REPLY_KEY").build()), intent, Bundle().apply { putCharSequence("REPLY_KEY", reply) }
      )
    }
    app.sendBroadcast(intent)
    Host.idle()
  }

  /** Runs the inline chat service for the next start request and returns the task it started. */
  private fun runTask(): HeadlessJsTaskConfig? {
    // Takes the service start the receiver asked for from the shadow application; null means the
    // tap started no service, which the reply test relies on.
    val intent = shadowOf(Host.context as MainApplication).nextStartedService ?: return null
    // startCommand goes through the HeadlessJsTaskService stub, which records the config that
    // getTaskConfig returns instead of running JavaScript; single fails unless exactly one task
    // was recorded.
    return Robolectric.buildService(DorroLorInlineChatService::class.java, intent).create().startCommand(0, 1).get().startedTasks.single()
  }

  @Test
  fun acknowledgeRunsInlineTaskAndCompletionCancelsNotification() {
    Host.launch()
    post(41)
    tap("chat_acknowledge", 41)
    val task = runTask()!!
    assertEquals("DorroLorInlineChat", task.taskKey)
    assertEquals("chat_acknowledge", task.data.getString("operation"))
    assertEquals("chat-1", task.data.getString("chatId"))
    // Completing with the task's own operationId and success removes the notification outright.
    Host.module<DorroLorChatNotificationModule>()
      .complete(41, task.data.getString("operationId")!!, "chat_acknowledge", true, "")
    assertEquals(0, manager.activeNotifications.size)
  }

  @Test
  fun replyTapIsSingleUntilItsOwnCompletionRewritesNotification() {
    post(42)
    tap("chat_reply", 42, "on my way")
    val task = runTask()!!
    assertEquals("on my way", task.data.getString("reply"))
    // A mute tap while the reply task is still pending starts no service.
    tap("chat_mute", 42)
    assertNull(runTask())

    // Neither a completion with a stale operationId nor a preview update sets the sub-text while
    // the reply is pending.
    DorroLorChatNotifications.complete(app, 42, "stale", "chat_reply", true, "x")
    DorroLorChatNotifications.complete(app, 42, "", "preview", true, "preview text")
    assertEquals(null, manager.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
    // The matching operationId marks the reply as sent and keeps the reply text as the only remote
    // input history entry.
    DorroLorChatNotifications.complete(app, 42, task.data.getString("operationId")!!, "chat_reply", true, "on my way")
    val extras = manager.activeNotifications.single().notification.extras
    assertEquals("Reply sent", extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
    assertEquals("on my way", extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)!!.single())

    // Once the reply has completed, a tap starts a task again; a failed completion shows its
    // message as the sub-text, and a later preview replaces the body text.
    tap("chat_mute", 42)
    val mute = runTask()!!
    DorroLorChatNotifications.complete(app, 42, mute.data.getString("operationId")!!, "chat_mute", false, "Mute failed")
    assertEquals("Mute failed", manager.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
    DorroLorChatNotifications.complete(app, 42, "", "preview", true, "new message")
    assertEquals("new message", manager.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_TEXT))
  }

  @Test
  fun deliveryRetryPostsQueueDropsAcknowledgedAndReschedulesOrCancels() {
    Host.prepare()
    val alarmManager = app.getSystemService(AlarmManager::class.java)
    val alarms = shadowOf(alarmManager)
    val prefs = app.getSharedPreferences("dorrolor_pending_delivery_receipts", Context.MODE_PRIVATE)
    // Writes the receipts synchronously with commit, schedules the retry alarm and fires its
    // PendingIntent. With keepAlarm false the alarm is cancelled first, so the wait ends only when
    // the receiver schedules a new one; with keepAlarm true the wait ends once the receiver has
    // cancelled it. Returns the receipts left in the queue.
    fun retry(receipts: Set<String>, keepAlarm: Boolean): Set<String> {
      prefs.edit().putStringSet("items", receipts).commit()
      DorroLorChatDeliveryRetryReceiver.schedule(app)
      val alarm = alarms.peekNextScheduledAlarm()!!.operation!!
      if (!keepAlarm) alarmManager.cancel(alarm)
      alarm.send()
      Host.idleUntil { (alarms.peekNextScheduledAlarm() != null) != keepAlarm }
      return prefs.getStringSet("items", null)!!
    }

    // The m1 receipt is posted to /push/message-delivered and dropped, the unparseable entry
    // stays, and because something is left the alarm is scheduled again.
    assertEquals(setOf("not json"), retry(setOf("""{"messageId":"m1"}""", "not json"), keepAlarm = false))
    assertNotNull(alarms.peekNextScheduledAlarm())
    assertEquals("/push/message-delivered", DevApiServer.received.last { "m1" in it.second }.first)

    // With m2 delivered the queue is empty and the alarm is cancelled rather than rescheduled.
    assertEquals(emptySet<String>(), retry(setOf("""{"messageId":"m2"}"""), keepAlarm = true))
    assertNull(alarms.peekNextScheduledAlarm())
  }
}
