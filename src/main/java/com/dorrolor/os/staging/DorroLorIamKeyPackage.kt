/*
 * Registers DorroLorIamKeyModule with React Native as this package's only native module, and
 * supplies no view managers.
 */
package com.dorrolor.os.staging

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DorroLorIamKeyPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
    return listOf(DorroLorIamKeyModule(context))
  }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
