/*
 * The host's part for the start and the tests: installs the key store stand-in, points the app's
 * server at the local stand-in, and launches MainActivity from the launcher intent.
 */
package com.dorrolor.os.staging

import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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

  fun launch(): ActivityController<MainActivity> {
    prepare()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }
}
