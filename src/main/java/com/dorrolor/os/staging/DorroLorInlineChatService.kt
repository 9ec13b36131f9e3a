/*
 * Starts the DorroLorInlineChat headless JavaScript task with the intent extras as its data, a
 * 35-second timeout and foreground running allowed; intents without extras start nothing.
 */
package com.dorrolor.os.staging

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class DorroLorInlineChatService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val extras = intent?.extras ?: return null
    val payload = Arguments.fromBundle(extras)
    return HeadlessJsTaskConfig("DorroLorInlineChat", payload, 35_000, true)
  }
}
