/*
 * Registers DorroLorRtfWebViewManager with React Native as this package's only view manager; the package supplies no native modules.
 */
package com.dorrolor.os.staging

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DorroLorRtfWebViewPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext):
        List<ViewManager<*, *>> = listOf(DorroLorRtfWebViewManager())

    override fun createNativeModules(reactContext: ReactApplicationContext):
        List<NativeModule> = emptyList()
}
