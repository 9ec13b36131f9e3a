/*
 * Keeps one pending call action in private shared preferences until it is acknowledged. save
 * records a call id and action and clears any terminal details. saveTerminal records an end state
 * together with its details. peek, acknowledge and consume read the record and clear it. A
 * separate presented call id is kept under its own key and is never touched by acknowledge. The
 * methods that change the record are synchronized on the object, so read-check-write sequences do
 * not interleave.
 */
package com.dorrolor.os.staging

import android.content.Context

object DorroLorPendingCallAction {
  /**
   * Snapshot of the stored record; optional fields that are missing read back as true or as empty
   * strings.
   */
  data class Pending(
    val callId: String,
    val action: String,
    val cameraEnabled: Boolean = true,
    val finalStatus: String = "",
    val terminationReason: String = "",
    val terminatedBy: String = "",
    val endedAt: String = "",
  )

  private const val PREFS = "dorrolor_pending_call_action"
  private const val KEY_CALL_ID = "callId"
  private const val KEY_ACTION = "action"
  private const val KEY_PRESENTED_CALL_ID = "presentedCallId"
  private const val KEY_FINAL_STATUS = "finalStatus"
  private const val KEY_TERMINATION_REASON = "terminationReason"
  private const val KEY_TERMINATED_BY = "terminatedBy"
  private const val KEY_ENDED_AT = "endedAt"

  @Synchronized
  fun save(context: Context, callId: String, action: String, cameraEnabled: Boolean = true) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Blank ids are ignored and any existing record stays in place.
    if (callId.isBlank()) return
    val currentAction = prefs.getString(KEY_ACTION, null)
    val currentCallId = prefs.getString(KEY_CALL_ID, null)
    // A terminal or answered state for the same call is not overwritten by a weaker action.
    if (currentCallId == callId) {
      if (currentAction == "terminal") return
      // Example: with answer stored for c1, save(c1, show) is dropped, but any other action for
      // c1, or any action for c2, replaces it.
      if (currentAction == "answer" && (action == "show" || action == "answer")) return
    }
    // Terminal detail keys are removed, so a new action never carries details from an earlier
    // terminal record.
    prefs
      .edit()
      .putString(KEY_CALL_ID, callId)
      .putString(KEY_ACTION, action)
      .putBoolean("cameraEnabled", cameraEnabled)
      .remove(KEY_FINAL_STATUS)
      .remove(KEY_TERMINATION_REASON)
      .remove(KEY_TERMINATED_BY)
      .remove(KEY_ENDED_AT)
      .apply()
  }

  @Synchronized
  fun saveTerminal(
    context: Context,
    callId: String,
    finalStatus: String,
    terminationReason: String,
    terminatedBy: String,
    endedAt: String,
  ) {
    // Overwrites for any call id with no checks, so a terminal record always replaces what was
    // stored; cameraEnabled keeps its earlier value.
    context
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_CALL_ID, callId)
      .putString(KEY_ACTION, "terminal")
      .putString(KEY_FINAL_STATUS, finalStatus)
      .putString(KEY_TERMINATION_REASON, terminationReason)
      .putString(KEY_TERMINATED_BY, terminatedBy)
      .putString(KEY_ENDED_AT, endedAt)
      .apply()
  }

  /**
   * Not synchronized and kept under its own key, so it neither reads nor changes the pending
   * action.
   */
  fun markPresented(context: Context, callId: String) {
    context
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PRESENTED_CALL_ID, callId)
      .apply()
  }

  fun isPresented(context: Context, callId: String): Boolean {
    if (callId.isBlank()) return false
    return context
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_PRESENTED_CALL_ID, null) == callId
  }

  fun clearPresentedIfMatching(context: Context, callId: String): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Clears only when the stored presented id matches, and returns whether it cleared.
    if (prefs.getString(KEY_PRESENTED_CALL_ID, null) != callId) return false
    prefs.edit().remove(KEY_PRESENTED_CALL_ID).apply()
    return true
  }

  @Synchronized
  fun peek(context: Context): Pending? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Returns null unless both the call id and the action are stored.
    val callId = prefs.getString(KEY_CALL_ID, null) ?: return null
    val action = prefs.getString(KEY_ACTION, null) ?: return null
    return Pending(
      callId = callId,
      action = action,
      cameraEnabled = prefs.getBoolean("cameraEnabled", true),
      finalStatus = prefs.getString(KEY_FINAL_STATUS, "") ?: "",
      terminationReason = prefs.getString(KEY_TERMINATION_REASON, "") ?: "",
      terminatedBy = prefs.getString(KEY_TERMINATED_BY, "") ?: "",
      endedAt = prefs.getString(KEY_ENDED_AT, "") ?: "",
    )
  }

  @Synchronized
  fun acknowledge(context: Context, callId: String, action: String): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Clears only if both the id and the action still match, so an action saved after the caller's
    // peek is kept; cameraEnabled and the presented id remain.
    if (prefs.getString(KEY_CALL_ID, null) != callId) {
      return false
    }
    if (prefs.getString(KEY_ACTION, null) != action) {
      return false
    }
    prefs
      .edit()
      .remove(KEY_CALL_ID)
      .remove(KEY_ACTION)
      .remove(KEY_FINAL_STATUS)
      .remove(KEY_TERMINATION_REASON)
      .remove(KEY_TERMINATED_BY)
      .remove(KEY_ENDED_AT)
      .apply()
    return true
  }

  @Synchronized
  fun consume(context: Context): Pending? {
    // peek and acknowledge run under the same reentrant lock, so the record returned is the one
    // that gets removed.
    val pending = peek(context) ?: return null
    acknowledge(context, pending.callId, pending.action)
    return pending
  }
}
