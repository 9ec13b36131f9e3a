/*
 * Stand-in for React Native's DeviceEventManagerModule, for its RCTDeviceEventEmitter JavaScript
 * module; ReactContext.getJSModule keeps each emitted event.
 */
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule private constructor() {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
