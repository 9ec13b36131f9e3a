/*
 * Stand-ins for React Native's Event and EventDispatcher: dispatchEvent hands each event to every
 * listener, where React Native would hand it to JavaScript.
 */
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  open fun getEventData(): WritableMap? = null

  open fun canCoalesce(): Boolean = true
}

fun interface EventDispatcherListener {
  fun onEventDispatch(event: Event<*>)
}

class EventDispatcher {
  private val listeners = CopyOnWriteArrayList<EventDispatcherListener>()

  fun addListener(listener: EventDispatcherListener) {
    listeners.add(listener)
  }

  fun dispatchEvent(event: Event<*>) {
    listeners.forEach { it.onEventDispatch(event) }
  }
}
