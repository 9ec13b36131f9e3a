/*
 * Stand-in for React Native's HeadlessJsTaskService: a started service asks getTaskConfig for its
 * task and keeps each task it would start in startedTasks, as no JavaScript runs here.
 * acquireWakeLockNow holds a partial wake lock as React Native does.
 */
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class HeadlessJsTaskService : Service() {
  val startedTasks = mutableListOf<HeadlessJsTaskConfig>()

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent)
    if (config == null) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    startedTasks.add(config)
    return START_REDELIVER_INTENT
  }

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HeadlessJsTaskService").apply {
        setReferenceCounted(false)
        acquire()
      }
    }
  }
}
