/*
 * Stand-ins for React Native's NativeModule, ReactContextBaseJavaModule and ReactMethod.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  val reactApplicationContext: ReactApplicationContext = reactContext

  override fun initialize() = Unit

  override fun invalidate() = Unit
}

/**
 * React Native's ReactMethod takes an isBlockingSynchronousMethod flag, but this stub's takes
 * none.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
