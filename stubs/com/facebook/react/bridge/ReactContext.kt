/*
 * Stand-ins for React Native's ReactContext and ReactApplicationContext: the current (resumed)
 * activity, activity results passed to the listeners added with addActivityEventListener, an event
 * dispatcher for view events, and JavaScript modules whose every call is kept in jsCalls, as no
 * JavaScript runs to receive them.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.uimanager.events.EventDispatcher
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  private var currentActivityRef: WeakReference<Activity>? = null
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  /** Each JavaScript module call as its method name followed by its arguments. */
  val jsCalls = CopyOnWriteArrayList<List<Any?>>()

  val currentActivity: Activity?
    get() = currentActivityRef?.get()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity) {
    currentActivityRef = WeakReference(activity)
  }

  fun onHostPause(activity: Activity) = Unit

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivityRef = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        jsCalls.add(listOf(method.name) + (args?.toList() ?: emptyList()))
        null
      }
    )
}

class ReactApplicationContext(context: Context) : ReactContext(context) {
  val eventDispatcher = EventDispatcher()
}

interface JavaScriptModule

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
