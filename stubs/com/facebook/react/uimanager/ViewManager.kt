/*
 * Stand-ins for React Native's ViewManager, ThemedReactContext and UIManagerHelper. createView
 * makes a view the way React Native's UI manager does, tagged with its React tag.
 */
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  /**
   * This stub only sets the view id to the tag; React Native's createView also applies the initial
   * props and calls addEventEmitters.
   */
  fun createView(reactTag: Int, reactContext: ThemedReactContext): T =
    createViewInstance(reactContext).apply { id = reactTag }

  open fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? = null
}

class ThemedReactContext(
  val reactApplicationContext: ReactApplicationContext,
  base: Context,
  val surfaceId: Int = -1,
) : ReactContext(base)

object UIManagerHelper {
  @JvmStatic fun getReactContext(view: View): ReactContext = view.context as ReactContext

  @JvmStatic
  fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? =
    when (context) {
      is ThemedReactContext -> context.reactApplicationContext.eventDispatcher
      is ReactApplicationContext -> context.eventDispatcher
      else -> null
    }

  @JvmStatic fun getSurfaceId(view: View): Int = (view.context as? ThemedReactContext)?.surfaceId ?: -1
}
