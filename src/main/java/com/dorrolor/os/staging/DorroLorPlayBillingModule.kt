/*
 * Exposes Play Billing to JavaScript as DorroLorPlayBilling. Each billing request runs on the main
 * handler: at once when the client is ready, otherwise it waits in a queue while the client
 * connects, and DorroLorPlayBillingReadyListener runs or fails the queue when setup finishes. Only
 * the owned purchases are read here; nothing is bought or granted.
 */
package com.dorrolor.os.staging

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Holds requests that arrive before the billing client is ready and starts at most one connection
 * attempt for them at a time.
 */
class DorroLorPlayBillingModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Every queue step in this file runs on this main-looper handler, so waiting and connecting
     * need no lock.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set before startConnection, so requests that arrive during setup only join the queue instead
     * of starting a second connection.
     */
    var connecting = false
    var closed = false
    /**
     * Each action keeps its promise beside it, so a queued request can still be rejected if setup
     * fails.
     */
    val waiting = mutableListOf<Pair<Promise, () -> Unit>>()

    /**
     * Play Billing needs a purchases-updated listener to build the client; this one ignores every
     * update, since the module only reads purchases.
     */
    private val client: BillingClient = BillingClient.newBuilder(reactContext)
        .setListener { _, _ -> }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    override fun getName(): String = "DorroLorPlayBilling"

    override fun invalidate() {
        closed = true
        client.endConnection()
        super.invalidate()
    }

    /**
     * The response code becomes part of the error code: a result with code 3 rejects as
     * DORROLOR_BILLING_3, with the library's debug message.
     */
    fun failure(promise: Promise, result: BillingResult) {
        promise.reject("DORROLOR_BILLING_${result.responseCode}", result.debugMessage)
    }

    private fun request(promise: Promise, action: () -> Unit) {
        handler.post {
            if (client.isReady && !closed) {
                action()
                return@post
            }
            waiting.add(promise to action)
            if (!connecting) {
                connecting = true
                client.startConnection(DorroLorPlayBillingReadyListener(this))
            }
        }
    }

    @ReactMethod
    fun queryPurchases(productType: String, promise: Promise) {
        request(promise) {
            // productType goes to the library unchanged, such as "inapp" or "subs".
            val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
            client.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    failure(promise, result)
                    return@queryPurchasesAsync
                }
                // With no owned purchases this resolves an empty array, not null.
                val owned = Arguments.createArray()
                purchases.forEach { purchase ->
                    owned.pushMap(Arguments.createMap().apply {
                        putArray("products", Arguments.createArray().apply { purchase.products.forEach(::pushString) })
                        putString("purchaseToken", purchase.purchaseToken)
                        // purchaseState is the library's integer constant, passed through
                        // unchanged.
                        putInt("purchaseState", purchase.purchaseState)
                        putBoolean("acknowledged", purchase.isAcknowledged)
                    })
                }
                promise.resolve(owned)
            }
        }
    }
}
