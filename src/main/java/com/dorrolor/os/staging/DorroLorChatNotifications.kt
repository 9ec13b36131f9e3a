/*
 * Tracks chat notification actions run in the background and updates their notification when each
 * finishes. start records an operation id per notification, launches DorroLorInlineChatService
 * with the action, and arms a 38-second watchdog; complete, called from JavaScript or the
 * watchdog, accepts only the matching id and then cancels, rewrites or annotates the notification.
 * Both methods synchronize on this object, so the watchdog thread and other callers never
 * interleave.
 */
package com.dorrolor.os.staging

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object DorroLorChatNotifications {
    /**
     * Notification id to the operation id in flight; at most one non-preview action per
     * notification.
     */
    private val pending = ConcurrentHashMap<Int, String>()
    private val watchdog = Executors.newSingleThreadScheduledExecutor()

    @Synchronized
    fun complete(
        context: Context,
        id: Int,
        operationId: String,
        operation: String,
        success: Boolean,
        text: String,
    ) {
        // A preview never overwrites a notification while an action is pending; for actions, the
        // conditional remove drops late or stale results, such as a watchdog firing after the real
        // completion.
        if (operation == "preview") {
            if (pending.containsKey(id)) return
        } else if (!pending.remove(id, operationId)) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val active = manager.activeNotifications.firstOrNull { it.id == id }
        // Nothing to update if the user already dismissed the notification.
        val existing = active?.notification ?: return
        if (success && (operation == "chat_acknowledge" || operation == "chat_mute")) {
            manager.cancel(id)
            return
        }
        // Rebuilds from the shown notification and clears the reply spinner so the user can act
        // again.
        val replacement = Notification.Builder.recoverBuilder(context, existing)
            .setOnlyAlertOnce(true)
            .addExtras(
                Bundle().apply {
                    putBoolean(Notification.EXTRA_SHOW_REMOTE_INPUT_SPINNER, false)
                    putBoolean(Notification.EXTRA_HIDE_SMART_REPLIES, false)
                },
            )
        if (operation == "preview") {
            replacement
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
        } else if (success && operation == "chat_reply") {
            // Show the sent reply in the notification's reply history.
            replacement.setRemoteInputHistory(arrayOf<CharSequence>(text)).setSubText("Reply sent")
        } else {
            replacement.setSubText(text)
        }
        manager.notify(id, replacement.build())
    }

    @Synchronized
    fun start(context: Context, data: Bundle, operation: String, reply: String = "") {
        val notificationId = data.getInt("notificationId")
        // A second tap while an action is pending is ignored.
        if (operation != "preview" && pending.containsKey(notificationId)) return
        val operationId = UUID.randomUUID().toString()
        if (operation != "preview") {
            pending[notificationId] = operationId
            // If nothing completes within 38 seconds, this reports failure; after a real
            // completion its remove fails and it does nothing.
            watchdog.schedule(Runnable {
                complete(
                    context.applicationContext,
                    notificationId,
                    operationId,
                    operation,
                    false,
                    "Could not confirm action. Open the chat to check.",
                )
            }, 38, TimeUnit.SECONDS)
        }
        try {
            context.startService(Intent(context, DorroLorInlineChatService::class.java).putExtras(
                Bundle(data).apply {
                    putString("operation", operation)
                    putString("reply", reply)
                    putString("operationId", operationId)
                },
            ))
            HeadlessJsTaskService.acquireWakeLockNow(context)
        } catch (error: Exception) {
            Log.w("DorroLorInlineChat", "Background action could not start", error)
            // Releases the pending entry at once instead of waiting for the watchdog.
            if (operation != "preview") {
                complete(
                    context,
                    notificationId,
                    operationId,
                    operation,
                    false,
                    "Open DorroLor to complete this action.",
                )
            }
        }
    }
}
