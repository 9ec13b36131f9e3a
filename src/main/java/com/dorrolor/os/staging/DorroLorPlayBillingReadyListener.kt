/*
 * Drains the billing module's queue of pending requests when Play Billing setup finishes: on the
 * module's handler, each queued action runs only if setup returned OK and the module is not
 * closed, otherwise its promise is failed.
 */
package com.dorrolor.os.staging

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class DorroLorPlayBillingReadyListener(
    private val owner: DorroLorPlayBillingModule
) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
        owner.handler.post {
            owner.connecting = false
            // The queue is copied and cleared first, so work enqueued by an action is not iterated
            // in this pass.
            val waiting = owner.waiting.toList()
            owner.waiting.clear()
            waiting.forEach { (promise, action) ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && !owner.closed) {
                    action()
                } else {
                    owner.failure(promise, result)
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        owner.connecting = false
    }
}
