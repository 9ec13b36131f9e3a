/*
 * Calls the key, dynamic feature and billing native modules through the app's ReactHost after
 * launching MainActivity, which also installs the key store provider and points the app at the
 * local API server. Keys are checked by verifying a module signature with the JDK's EC verifier
 * against the returned public key. The feature tests read module state, open and install results,
 * and the state events sent to JavaScript. The billing tests drive the module's queue of requests
 * waiting for the billing connection, handing setup results straight to the ready listener.
 */
package com.dorrolor.os.staging

import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.dorrolor.os.staging.Host.settle
import com.dorrolor.os.staging.sbembedded.EmbeddedSbnActivity
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
  /**
   * The scope is 64 lower-case hex characters; the same letters upper-cased are refused.
   */
  private val scope = "ab".repeat(32)

  @Test
  fun iamKeySignsAllowedMessagesWithTheScopeKey() {
    Host.launch()
    val keys = Host.module<DorroLorIamKeyModule>()
    // A second call for the same scope returns the same key instead of making a new one.
    val publicKey = settle { keys.getOrCreatePublicKey(scope, it) }.value as String
    assertEquals(publicKey, settle { keys.getOrCreatePublicKey(scope, it) }.value)
    val message = "dorrolor:development:enroll:device-1"
    val signature = settle { keys.sign(scope, message, it) }.value as String
    // The key decodes from Base64 as the X.509 encoding of an EC public key, and the signature
    // verifies as SHA256withECDSA over the message's bytes.
    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(
      KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
    )
    verifier.update(message.toByteArray())
    assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)))
  }

  @Test
  fun iamKeyRejectsBadScopesMessagesAndMissingKeys() {
    Host.launch()
    val keys = Host.module<DorroLorIamKeyModule>()
    assertEquals("IAM_KEY_UNAVAILABLE", settle { keys.getOrCreatePublicKey("AB".repeat(32), it) }.code)
    settle { keys.getOrCreatePublicKey(scope, it) }
    // Messages outside the accepted forms are refused, both one with other after the prefix and a
    // renew message of 30 + 483 = 513 characters.
    for (message in listOf("dorrolor:development:other", "dorrolor:development:renew:v2:" + "x".repeat(483))) {
      assertEquals("IAM_PROOF_UNAVAILABLE", settle { keys.sign(scope, message, it) }.code)
    }
    // An enroll message of the accepted form still fails for a scope that has no key yet.
    assertEquals("IAM_PROOF_UNAVAILABLE", settle { keys.sign("cd".repeat(32), "dorrolor:development:enroll:x", it) }.code)
  }

  @Test
  fun dynamicFeaturesReportEmbeddedAsInstalledAndOpenThem() {
    val activity = Host.launch().get()
    val features = Host.module<DorroLorDynamicFeatureModule>()
    assertEquals(0, (settle { features.getInstalledModules(it) }.value as ReadableArray).size())
    assertEquals("installed", settle { features.getModuleState("sbn", it) }.value)
    assertEquals("installed", (settle { features.requestInstall("stitchmanager", it) }.value as ReadableMap).getString("state"))
    assertEquals(true, settle { features.openModule("sbn", it) }.value)
    // Opening sbn starts the embedded activity from the launched activity.
    assertEquals(EmbeddedSbnActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    assertEquals(false, settle { features.cancelInstall(0, it) }.value)
  }

  @Test
  fun dynamicFeaturesFailWithoutPlayStore() {
    val app = Host.launch().get().application as MainApplication
    val features = Host.module<DorroLorDynamicFeatureModule>()
    // For chat the state is not-installed; opening it fails, and the install and removal requests
    // each fail with their own code.
    assertEquals("not-installed", settle { features.getModuleState("chat", it) }.value)
    assertEquals("DORROLOR_FEATURE_NOT_INSTALLED", settle { features.openModule("chat", it) }.code)
    assertEquals("DORROLOR_FEATURE_SESSION_QUERY_FAILED", settle { features.requestInstall("chat", it) }.code)
    assertEquals("DORROLOR_FEATURE_REMOVE_FAILED", settle { features.requestRemoval("chat", it) }.code)
    // Each recorded JavaScript call carries the state map as its third element, and the only
    // states sent are removing and then not-installed.
    val states = app.reactHost.reactContext.jsCalls.map { (it[2] as ReadableMap).getString("state") }
    assertEquals(listOf("removing", "not-installed"), states)
  }

  @Test
  fun billingRequestWaitsForConnectionAndFailsWhenSetupFails() {
    Host.launch()
    val billing = Host.module<DorroLorPlayBillingModule>()
    val promise = PromiseImpl()
    // The request waits in the queue for the connection result, which arrives on the main looper,
    // so it stays unsettled until Host.idle runs.
    billing.queryPurchases(BillingClient.ProductType.INAPP, promise)
    assertFalse(promise.isSettled)
    Host.idle()
    // After setup has failed, a new query rejects with the billing response code appended to
    // DORROLOR_BILLING_.
    assertEquals("DORROLOR_BILLING_" + BillingResponseCode.BILLING_UNAVAILABLE, settle { billing.queryPurchases("inapp", it) }.code)
  }

  @Test
  fun billingQueueRunsOnlyAfterOkSetupOnOpenModule() {
    Host.launch()
    val billing = Host.module<DorroLorPlayBillingModule>()
    // The listener gets setup results by hand, so the test decides when the connection is ready.
    val listener = DorroLorPlayBillingReadyListener(billing)
    val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    var ran = 0
    // Each queued entry pairs a promise with the work to run once billing is ready; an OK setup
    // runs that work on the main looper.
    billing.waiting.add(PromiseImpl() to { ran++ })
    listener.onBillingSetupFinished(ok)
    Host.idle()
    assertEquals(1, ran)
    val promise = PromiseImpl()
    billing.waiting.add(promise to { ran++ })
    // After invalidate, an OK setup runs no queued work and rejects the waiting promise with
    // DORROLOR_BILLING_0, where 0 is BillingResponseCode.OK.
    billing.invalidate()
    listener.onBillingSetupFinished(ok)
    Host.idle()
    assertEquals(1, ran)
    assertEquals("DORROLOR_BILLING_0", promise.code)
  }
}
