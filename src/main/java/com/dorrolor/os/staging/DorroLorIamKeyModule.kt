/*
 * Creates and uses per-scope P-256 EC signing keys held in the Android Keystore for JavaScript.
 * getOrCreatePublicKey generates the key pair for a scope on first use and returns its encoded
 * public key as Base64. sign then signs a restricted set of message prefixes with the matching
 * private key, so it fails until the key exists. Only the public key and signatures leave the
 * keystore. Both methods are synchronized on the module, so key generation and signing do not
 * interleave.
 */
package com.dorrolor.os.staging

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class DorroLorIamKeyModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "DorroLorIamKey"

  /**
   * The scope must be exactly 64 lowercase hex characters; otherwise require throws, and the
   * caller turns that into a promise rejection.
   */
  private fun alias(scope: String): String {
    require(scope.matches(Regex("^[a-f0-9]{64}$")))
    return "dorrolor.iam.development.v1.$scope"
  }

  /**
   * Each call returns a freshly loaded keystore instance, so keys generated earlier in the same
   * call are visible.
   */
  private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  @Synchronized
  @ReactMethod
  fun getOrCreatePublicKey(scope: String, promise: Promise) {
    try {
      val keyAlias = alias(scope)
      if (!store().containsAlias(keyAlias)) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
          KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build(),
        )
        generator.generateKeyPair()
      }
      // The keystore stores a certificate with every generated pair, and the public key is read
      // back from it.
      val publicKey = store().getCertificate(keyAlias)?.publicKey ?: error("Device key unavailable")
      promise.resolve(Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP))
    } catch (error: Exception) {
      promise.reject("IAM_KEY_UNAVAILABLE", "Device signing key unavailable", error)
    }
  }

  @Synchronized
  @ReactMethod
  fun sign(scope: String, message: String, promise: Promise) {
    try {
      // Allows 1 to 512 characters, counted in UTF-16 units rather than UTF-8 bytes.
      require(message.length in 1..512)
      require(message.startsWith("dorrolor:development:enroll:") || message.startsWith("dorrolor:development:renew:v2:"))
      val privateKey = store().getKey(alias(scope), null) as? PrivateKey ?: error("Device key unavailable")
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initSign(privateKey)
      signature.update(message.toByteArray(Charsets.UTF_8))
      // SHA256withECDSA yields a DER-encoded signature, returned as Base64 without line breaks.
      promise.resolve(Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
    } catch (error: Exception) {
      promise.reject("IAM_PROOF_UNAVAILABLE", "Device signing proof unavailable", error)
    }
  }
}
