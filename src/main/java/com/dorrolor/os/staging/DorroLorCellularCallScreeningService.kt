/*
 * Rejects or allows incoming calls: on Android Q and later each incoming call first stamps the
 * current time into private preferences, then is both disallowed and rejected only when
 * DorroLorCallProtectionController.shouldRejectIncomingCellular says so; the call log entry and
 * notification are always kept.
 */
package com.dorrolor.os.staging

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService

class DorroLorCellularCallScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        // Below Q the direction check is skipped, so no call is recorded or rejected.
        val incomingCellular =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                callDetails.callDirection == Call.Details.DIRECTION_INCOMING
        if (incomingCellular) {
            getSharedPreferences("dorrolor_call_protection", MODE_PRIVATE)
                .edit()
                .putLong("last_cellular_incoming_at", System.currentTimeMillis())
                .apply()
        }
        val reject = incomingCellular && DorroLorCallProtectionController.shouldRejectIncomingCellular(this)
        respondToCall(
            callDetails,
            CallResponse.Builder()
                .setDisallowCall(reject)
                .setRejectCall(reject)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()
        )
    }
}
