/*
 * Registers DorroLorPlayBillingModule as this package's only native module with React Native; the
 * package contributes no view managers.
 */
package com.dorrolor.os.staging

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DorroLorPlayBillingPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(DorroLorPlayBillingModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
