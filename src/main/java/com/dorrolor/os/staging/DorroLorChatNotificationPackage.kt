/*
 * Registers the chat notification bridge with React Native, supplying one native module,
 * DorroLorChatNotificationModule, and no view managers.
 */
package com.dorrolor.os.staging

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DorroLorChatNotificationPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext):
        List<ViewManager<*, *>> = emptyList()

    override fun createNativeModules(reactContext: ReactApplicationContext):
        List<NativeModule> = listOf(DorroLorChatNotificationModule(reactContext))
}
