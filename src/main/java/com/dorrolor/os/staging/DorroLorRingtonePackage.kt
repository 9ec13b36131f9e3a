/*
 * Registers DorroLorRingtoneModule with React Native as this package's only native module; the package supplies no view managers.
 */
package com.dorrolor.os.staging

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DorroLorRingtonePackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext):
        List<ViewManager<*, *>> = emptyList()

    override fun createNativeModules(reactContext: ReactApplicationContext):
        List<NativeModule> = listOf(DorroLorRingtoneModule(reactContext))
}
