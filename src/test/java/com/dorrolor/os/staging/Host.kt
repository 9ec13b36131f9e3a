/*
 * The host's part for the start and the tests: installs the key store stand-in, points the app's
 * server at the local stand-in, launches MainActivity from the launcher intent or a given one, and
 * calls native modules as JavaScript would.
 */
package com.dorrolor.os.staging

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AndroidKeyStoreProvider
import standin.DevApiServer

object Host {
  val context: Context
    get() = RuntimeEnvironment.getApplication()

  fun prepare() {
    AndroidKeyStoreProvider.install()
    DevApiServer.pointHostHere()
  }

  fun launch(
    intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
  ): ActivityController<MainActivity> {
    prepare()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  /** The app's native module of the given class, as its ReactHost made it. */
  inline fun <reified T> module(): T =
    (context as MainApplication).reactHost.nativeModules.filterIsInstance<T>().single()

  /** Runs a call with a fresh promise and waits for it to settle, running the main looper. */
  fun settle(call: (PromiseImpl) -> Unit): PromiseImpl {
    val promise = PromiseImpl()
    call(promise)
    idleUntil { promise.isSettled }
    return promise
  }

  /** Runs the main looper until the condition holds, while other threads work; 10 s at most. */
  fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
      idle()
      Thread.sleep(10)
    }
    check(condition()) { "not reached within 10 s" }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
