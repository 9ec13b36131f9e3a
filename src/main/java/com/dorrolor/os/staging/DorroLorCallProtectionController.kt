/*
 * Stores call-protection settings in private shared preferences and switches Do Not Disturb to
 * match them. configure saves the two options and reapplies DND using the stored active flag.
 * setActive saves the flag and applies it. shouldRejectIncomingCellular needs both the flag and
 * the block option. applyDndState saves the interruption filter in force before it first sets the
 * filter to none, and restores that filter when silencing ends.
 */
package com.dorrolor.os.staging

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

object DorroLorCallProtectionController {
  private const val PREFS = "dorrolor_call_protection"
  private const val KEY_ACTIVE = "active"
  private const val KEY_BLOCK_CELLULAR = "block_cellular"
  private const val KEY_SILENCE_OTHER_APPS = "silence_other_apps"
  private const val KEY_PREVIOUS_FILTER = "previous_filter"
  private const val KEY_DND_APPLIED = "dnd_applied"

  fun configure(context: Context, blockCellular: Boolean, silenceOtherApps: Boolean) {
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    preferences
      .edit()
      .putBoolean(KEY_BLOCK_CELLULAR, blockCellular)
      .putBoolean(KEY_SILENCE_OTHER_APPS, silenceOtherApps)
      .apply()
    // The stored active flag is reapplied so that changing the silence option during a protected
    // call takes effect at once.
    applyDndState(context, preferences.getBoolean(KEY_ACTIVE, false))
  }

  fun setActive(context: Context, active: Boolean) {
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    preferences.edit().putBoolean(KEY_ACTIVE, active).apply()
    applyDndState(context, active)
  }

  fun shouldRejectIncomingCellular(context: Context): Boolean {
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return preferences.getBoolean(KEY_ACTIVE, false) && preferences.getBoolean(KEY_BLOCK_CELLULAR, false)
  }

  private fun applyDndState(context: Context, active: Boolean) {
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Silencing needs protection to be active, the silence option to be on and, below,
    // notification policy access; if any of these fails, control goes to the restore branch.
    val shouldSilence = active && preferences.getBoolean(KEY_SILENCE_OTHER_APPS, false)
    if (shouldSilence && manager.isNotificationPolicyAccessGranted) {
      // The previous filter is saved only on the first application, so later calls do not
      // overwrite the user's filter with the NONE this method set.
      if (!preferences.getBoolean(KEY_DND_APPLIED, false)) {
        preferences
          .edit()
          .putInt(KEY_PREVIOUS_FILTER, manager.currentInterruptionFilter)
          .putBoolean(KEY_DND_APPLIED, true)
          .apply()
      }
      manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
      return
    }
    // The filter is restored only if this controller applied DND; if no filter was saved,
    // INTERRUPTION_FILTER_ALL is used.
    if (preferences.getBoolean(KEY_DND_APPLIED, false) && manager.isNotificationPolicyAccessGranted) {
      manager.setInterruptionFilter(
        preferences.getInt(KEY_PREVIOUS_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL)
      )
    }
    // The applied flag is cleared on every pass that does not silence, even when access was
    // revoked and the filter could not be restored.
    preferences.edit().putBoolean(KEY_DND_APPLIED, false).apply()
  }
}
