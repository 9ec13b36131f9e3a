/*
 * Exposes a React Native module named DorroLorChatNotifications whose complete method lets
 * JavaScript report the outcome of a notification action; it forwards every argument unchanged to
 * DorroLorChatNotifications.complete with the application context.
 */
package com.dorrolor.os.staging

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DorroLorChatNotificationModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = "DorroLorChatNotifications"

    @ReactMethod
    fun complete(
        id: Int,
        operationId: String,
        operation: String,
        success: Boolean,
        text: String,
    ) {
        DorroLorChatNotifications.complete(
            reactApplicationContext,
            id,
            operationId,
            operation,
            success,
            text,
        )
    }
}
