/*
 * Starts the app under Robolectric as its Android host: Robolectric creates MainApplication from
 * the manifest, the launcher intent starts MainActivity, and the screen and the registered native
 * modules and view managers are printed. Run it with the README's start command.
 */
package com.dorrolor.os.staging

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = Host.launch().get()
    println("Application: " + activity.application.javaClass.name)
    println("Activity: " + activity.javaClass.name + " (" + activity.intent + ")")
    printTree(activity.findViewById(android.R.id.content), "  ")
    val host = (activity.application as MainApplication).reactHost
    println("Native modules: " + host.nativeModules.joinToString { it.getName() })
    println("View managers: " + host.viewManagers.joinToString { it.getName() })
  }

  private fun printTree(view: View, indent: String) {
    val drawable = (view as? android.widget.ImageView)?.drawable?.let { " showing $it" } ?: ""
    println(indent + view.javaClass.simpleName + " " + view.width + "x" + view.height + drawable)
    if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
  }
}
