/*
 * Forwards taps on the chat_reply, chat_acknowledge and chat_mute actions: typed text is read from
 * the RemoteInput bundle under REPLY_KEY, empty when absent, and passed with the intent extras to
 * DorroLorChatNotifications.start; other actions or missing extras are ignored.
 */
package com.dorrolor.os.staging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput

class DorroLorChatActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in setOf("chat_reply", "chat_acknowledge", "chat_mute")) return
        val reply = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("REPLY_KEY")
            ?.toString()
            .orEmpty()
        val fields = intent.extras ?: return
        DorroLorChatNotifications.start(context, fields, action, reply)
    }
}
