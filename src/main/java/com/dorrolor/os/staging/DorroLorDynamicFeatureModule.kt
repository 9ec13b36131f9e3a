/*
 * Connects Play Feature Delivery split installs to React Native JavaScript. Promise methods query,
 * request, cancel, open and defer-remove feature modules, and session progress is pushed to
 * JavaScript as device events. Raw session statuses are reduced by mapStatus to a small set of
 * state strings, and promise results and events share the map shape built by snapshotMap. The
 * module registers as the manager's listener in initialize and unregisters in invalidate, so
 * progress events only flow between those two calls. The two embedded features skip the manager
 * entirely and always report installed.
 */
package com.dorrolor.os.staging

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus

class DorroLorDynamicFeatureModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  SplitInstallStateUpdatedListener {

  /**
   * A single manager per module instance serves every query, install, cancel and removal, and is
   * the source the listener registration ties to.
   */
  private val manager: SplitInstallManager = SplitInstallManagerFactory.create(reactContext)
  /**
   * Names of features whose install request is between taking the lock and its session query or
   * start task finishing, or a terminal status arriving in onStateUpdate. It is touched from
   * bridge calls and from task and listener callbacks, so every access synchronizes on the set
   * itself.
   */
  private val requestLocks = mutableSetOf<String>()

  override fun getName(): String = "DorroLorDynamicFeatures"

  override fun initialize() {
    super.initialize()
    // Without this registration onStateUpdate never fires: requestInstall would only resolve its
    // first snapshot, and later download progress would never reach JavaScript.
    manager.registerListener(this)
  }

  override fun invalidate() {
    manager.unregisterListener(this)
    // Clearing here means no feature stays marked in flight once the listener that would have
    // released it on a terminal status is gone.
    requestLocks.clear()
    super.invalidate()
  }

  @ReactMethod
  fun isStandaloneApk(promise: Promise) {
    // Resolves true unconditionally; nothing about the installed package is inspected.
    promise.resolve(true)
  }

  @ReactMethod
  fun getInstalledModules(promise: Promise) {
    val result = Arguments.createArray()
    // Sorting keeps the JavaScript array order stable across calls, e.g. installed modules {"b",
    // "a"} resolve as ["a", "b"].
    manager.installedModules.sorted().forEach(result::pushString)
    promise.resolve(result)
  }

  /**
   * Returns the current normalized state directly.
   */
  @ReactMethod
  fun getModuleState(featureName: String, promise: Promise) {
    getModuleSnapshotInternal(featureName) { snapshot -> promise.resolve(snapshot.getString("state")) }
  }

  /**
   * Returns a normalized snapshot including the current session id.
   */
  @ReactMethod
  fun getModuleSnapshot(featureName: String, promise: Promise) {
    getModuleSnapshotInternal(featureName) { snapshot -> promise.resolve(snapshot) }
  }

  /**
   * Resolves in order: embedded feature, then the manager's installed list, then the newest
   * session naming the feature. The last step is asynchronous, so done may run after this method
   * returns. Every path calls done exactly once and none rejects.
   */
  private fun getModuleSnapshotInternal(featureName: String, done: (WritableMap) -> Unit) {
    // Embedded features are always reported as installed.
    if (featureName == FEATURE_SBN || featureName == FEATURE_SMG) {
      done(snapshotMap(featureName, "installed", 0, 0, 0, 0, ""))
      return
    }

    if (manager.installedModules.contains(featureName)) {
      done(snapshotMap(featureName, "installed", 0, 0, 0, 0, ""))
      return
    }

    // When several sessions include the feature, the highest session id wins, e.g. sessions 3 and
    // 7 both naming it yield session 7.
    manager.sessionStates
      .addOnSuccessListener { sessions ->
        val latest = sessions
          .filter { it.moduleNames().contains(featureName) }
          .maxByOrNull { it.sessionId() }
        if (latest == null) {
          done(snapshotMap(featureName, "not-installed", 0, 0, 0, 0, ""))
          return@addOnSuccessListener
        }
        // A status that mapStatus leaves unmapped falls back to a fresh check of the installed
        // list rather than being passed through raw.
        val normalized = mapStatus(latest.status()) ?: if (manager.installedModules.contains(featureName)) "installed" else "not-installed"
        done(
          snapshotMap(
            featureName,
            normalized,
            latest.sessionId(),
            latest.bytesDownloaded(),
            latest.totalBytesToDownload(),
            latest.errorCode(),
            errorMessage(latest.errorCode()),
          ),
        )
      }
      .addOnFailureListener {
        // A failed session query is reported as not-installed instead of an error, so both
        // getModuleState and getModuleSnapshot always resolve.
        done(snapshotMap(featureName, "not-installed", 0, 0, 0, 0, ""))
      }
  }

  /**
   * Starts at most one install per feature. Installed or embedded features resolve at once; a
   * feature already marked in flight resolves with its current snapshot; an existing active
   * session is reused; only otherwise is startInstall called. The lock is released on every
   * asynchronous exit.
   */
  @ReactMethod
  fun requestInstall(featureName: String, promise: Promise) {
    if (featureName == FEATURE_SBN || featureName == FEATURE_SMG) {
      promise.resolve(snapshotMap(featureName, "installed", 0, 0, 0, 0, ""))
      return
    }

    if (manager.installedModules.contains(featureName)) {
      // The event is sent as well as the result so that event subscribers learn of the installed
      // state even though no session will report it.
      emit(featureName, "installed", 0, 0, 0, 0)
      promise.resolve(snapshotMap(featureName, "installed", 0, 0, 0, 0, ""))
      return
    }

    synchronized(requestLocks) {
      // A second call while the first is still in flight answers with a snapshot rather than
      // starting a duplicate session.
      if (requestLocks.contains(featureName)) {
        getModuleSnapshotInternal(featureName) { promise.resolve(it) }
        return
      }
      requestLocks.add(featureName)
    }

    // Querying sessions first lets an install begun earlier be reused instead of asking Play for a
    // conflicting second session.
    manager.sessionStates
      .addOnSuccessListener { sessions ->
        val active = sessions
          .filter { it.moduleNames().contains(featureName) && isActiveStatus(it.status()) }
          .maxByOrNull { it.sessionId() }
        if (active != null) {
          synchronized(requestLocks) { requestLocks.remove(featureName) }
          val state = mapStatus(active.status()) ?: "install-requested"
          promise.resolve(
            snapshotMap(
              featureName,
              state,
              active.sessionId(),
              active.bytesDownloaded(),
              active.totalBytesToDownload(),
              active.errorCode(),
              errorMessage(active.errorCode()),
            ),
          )
          return@addOnSuccessListener
        }

        // Emitted before startInstall so JavaScript can show the pending state at once; later
        // progress arrives through onStateUpdate.
        emit(featureName, "install-requested", 0, 0, 0, 0)
        val request = SplitInstallRequest.newBuilder().addModule(featureName).build()
        manager.startInstall(request)
          .addOnSuccessListener { sessionId ->
            synchronized(requestLocks) { requestLocks.remove(featureName) }
            // Progress fields are zero here because the task only returns the new session id; real
            // byte counts arrive in later events.
            promise.resolve(snapshotMap(featureName, "install-requested", sessionId, 0, 0, 0, ""))
          }
          .addOnFailureListener { error ->
            synchronized(requestLocks) { requestLocks.remove(featureName) }
            // Errors without a split-install code are reported as -100. errorMessage has no case
            // for it, so the message comes from its generic branch, e.g. "Service installation
            // failed (Google Play error -100).", with rejection code
            // DORROLOR_FEATURE_INSTALL_-100.
            val code = (error as? SplitInstallException)?.errorCode ?: -100
            emit(featureName, "install-failed", 0, 0, 0, code)
            promise.reject("DORROLOR_FEATURE_INSTALL_$code", errorMessage(code), error)
          }
      }
      .addOnFailureListener { error ->
        synchronized(requestLocks) { requestLocks.remove(featureName) }
        // Unlike the start failure, a failed session query rejects without emitting an event.
        promise.reject("DORROLOR_FEATURE_SESSION_QUERY_FAILED", error.message, error)
      }
  }

  @ReactMethod
  fun cancelInstall(sessionId: Int, promise: Promise) {
    // Snapshots for installed or never-requested features carry session id 0, so cancelling them
    // resolves false without calling the manager.
    if (sessionId <= 0) {
      promise.resolve(false)
      return
    }
    manager.cancelInstall(sessionId)
      .addOnSuccessListener { promise.resolve(true) }
      .addOnFailureListener { error ->
        promise.reject("DORROLOR_FEATURE_CANCEL_FAILED", error.message, error)
      }
  }

  @ReactMethod
  fun openModule(featureName: String, promise: Promise) {
    val isEmbedded = featureName == FEATURE_SBN || featureName == FEATURE_SMG
    // Embedded features skip the installed check because they are never in the manager's installed
    // list.
    if (!isEmbedded && !manager.installedModules.contains(featureName)) {
      promise.reject("DORROLOR_FEATURE_NOT_INSTALLED", "The requested service is not installed.")
      return
    }

    // Only the two known feature names map to activity classes, so any other installed feature is
    // rejected below.
    val className = when (featureName) {
      FEATURE_SMG -> if (isEmbedded) EMBEDDED_SMG_ACTIVITY else SMG_ACTIVITY
      FEATURE_SBN -> if (isEmbedded) EMBEDDED_SBN_ACTIVITY else SBN_ACTIVITY
      else -> null
    }

    if (className == null) {
      promise.reject("DORROLOR_FEATURE_UNKNOWN", "No activity is registered for service $featureName.")
      return
    }

    // runCatching turns any launch exception into a promise rejection instead of letting it escape
    // the bridge call.
    runCatching {
      val intent = Intent().apply {
        setClassName(reactApplicationContext.packageName, className)
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of the activity forward
        // instead of stacking a new one.
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      }
      val current = reactApplicationContext.currentActivity
      if (current != null) current.startActivity(intent)
      else {
        // A start from the application context has no calling task, so NEW_TASK is required there.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
      }
    }.onSuccess {
      promise.resolve(true)
    }.onFailure { error ->
      promise.reject("DORROLOR_FEATURE_OPEN_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun requestRemoval(featureName: String, promise: Promise) {
    // Emitted before the request because removal is deferred: on success the module may still
    // appear installed for a while. On failure the actual installed state is re-emitted so
    // JavaScript does not stay on removing.
    emit(featureName, "removing", 0, 0, 0, 0)
    manager.deferredUninstall(listOf(featureName))
      .addOnSuccessListener { promise.resolve(true) }
      .addOnFailureListener { error ->
        emit(featureName, if (manager.installedModules.contains(featureName)) "installed" else "not-installed", 0, 0, 0, 0)
        promise.reject("DORROLOR_FEATURE_REMOVE_FAILED", error.message, error)
      }
  }

  override fun onStateUpdate(state: SplitInstallSessionState) {
    // Statuses that mapStatus does not cover produce no event at all.
    val normalized = mapStatus(state.status()) ?: return
    // A session without module names still yields one event, carrying an empty feature name.
    val modules = state.moduleNames().ifEmpty { listOf("") }
    // Only installed, failed and canceled release locks; intermediate statuses keep the feature
    // marked in flight.
    if (state.status() == SplitInstallSessionStatus.INSTALLED ||
      state.status() == SplitInstallSessionStatus.FAILED ||
      state.status() == SplitInstallSessionStatus.CANCELED
    ) {
      synchronized(requestLocks) {
        modules.forEach { requestLocks.remove(it) }
      }
    }
    modules.forEach { featureName ->
      emit(
        featureName,
        normalized,
        state.sessionId(),
        state.bytesDownloaded(),
        state.totalBytesToDownload(),
        state.errorCode(),
      )
    }
  }

  /**
   * Several statuses collapse into one state. Null means there is no state to report, and each
   * caller chooses its own fallback or skips the update.
   */
  private fun mapStatus(status: Int): String? = when (status) {
    SplitInstallSessionStatus.PENDING -> "install-requested"
    SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> "install-requested"
    SplitInstallSessionStatus.DOWNLOADING -> "downloading"
    SplitInstallSessionStatus.DOWNLOADED -> "installing"
    SplitInstallSessionStatus.INSTALLING -> "installing"
    SplitInstallSessionStatus.INSTALLED -> "installed"
    SplitInstallSessionStatus.FAILED -> "install-failed"
    SplitInstallSessionStatus.CANCELED -> "not-installed"
    SplitInstallSessionStatus.CANCELING -> "removing"
    else -> null
  }

  /**
   * These are the non-terminal statuses; a session in any of them is one requestInstall reuses
   * rather than starting another.
   */
  private fun isActiveStatus(status: Int): Boolean =
    status == SplitInstallSessionStatus.PENDING ||
      status == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION ||
      status == SplitInstallSessionStatus.DOWNLOADING ||
      status == SplitInstallSessionStatus.DOWNLOADED ||
      status == SplitInstallSessionStatus.INSTALLING

  private fun errorMessage(errorCode: Int): String = when (errorCode) {
    // No error maps to an empty message, which is what snapshots without an error carry.
    SplitInstallErrorCode.NO_ERROR -> ""
    SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED ->
      "Another service installation is already active. Please wait and retry."
    SplitInstallErrorCode.INSUFFICIENT_STORAGE ->
      "There is not enough device storage to install this service."
    SplitInstallErrorCode.SESSION_NOT_FOUND ->
      "The installation session is no longer available. Retry the installation."
    SplitInstallErrorCode.SERVICE_DIED ->
      "Google Play installation service stopped unexpectedly. Retry the installation."
    SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION ->
      "This installation conflicts with another active service installation."
    SplitInstallErrorCode.MODULE_UNAVAILABLE ->
      "This service is currently unavailable from Google Play."
    SplitInstallErrorCode.NETWORK_ERROR ->
      "Network connection was lost. Check your connection and retry."
    SplitInstallErrorCode.ACCESS_DENIED ->
      "Google Play denied this installation request."
    SplitInstallErrorCode.API_NOT_AVAILABLE ->
      "Google Play Feature Delivery is unavailable on this device."
    else -> "Service installation failed (Google Play error $errorCode)."
  }

  private fun snapshotMap(
    featureName: String,
    state: String,
    sessionId: Int,
    downloaded: Long,
    total: Long,
    errorCode: Int,
    errorMessage: String,
  ): WritableMap = Arguments.createMap().apply {
    putString("featureName", featureName)
    putString("state", state)
    putInt("sessionId", sessionId)
    // Bridge maps have no long type, so byte counts go through Double, which stays exact up to
    // 2^53 bytes.
    putDouble("bytesDownloaded", downloaded.toDouble())
    putDouble("totalBytes", total.toDouble())
    putInt("errorCode", errorCode)
    putString("errorMessage", errorMessage)
  }

  private fun emit(
    featureName: String,
    state: String,
    sessionId: Int,
    downloaded: Long,
    total: Long,
    errorCode: Int,
  ) {
    val event = snapshotMap(
      featureName,
      state,
      sessionId,
      downloaded,
      total,
      errorCode,
      errorMessage(errorCode),
    )
    // Every event goes out under EVENT_NAME, with the same map shape the promise methods resolve.
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, event)
  }

  private companion object {
    const val EVENT_NAME: String = "DorroLorDynamicFeatureState"
    const val FEATURE_SBN: String = "sbn"
    const val FEATURE_SMG: String = "stitchmanager"
    const val EMBEDDED_SBN_ACTIVITY: String = "com.dorrolor.os.staging.sbembedded.EmbeddedSbnActivity"
    const val EMBEDDED_SMG_ACTIVITY: String = "com.dorrolor.os.staging.stitchmanagerembedded.EmbeddedStitchManagerActivity"
    const val SBN_ACTIVITY: String = "com.dorrolor.os.staging.sbn.SbnActivity"
    const val SMG_ACTIVITY: String = "com.dorrolor.os.staging.stitchmanager.StitchManagerActivity"
  }
}
