/*
 * Stand-in for the device key store: a JCA provider named AndroidKeyStore. Its EC key pair
 * generator makes a pair on the curve of the KeyGenParameterSpec and keeps it under the spec's
 * alias, with a certificate that carries the pair's public key; its KeyStore reads them back. Keys
 * live in memory for the process. The host installs it (install) before the app runs.
 */
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device key store stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  private class Entry(val privateKey: PrivateKey, val certificate: Certificate)

  /** A certificate that carries only its public key, unsigned. */
  class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded

    override fun verify(key: PublicKey) = throw java.security.SignatureException("unsigned")

    override fun verify(key: PublicKey, sigProvider: String) = verify(key)

    override fun toString() = "KeyCertificate(${key.algorithm})"

    override fun getPublicKey() = key
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialized" }
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      entries[spec.keystoreAlias] = Entry(pair.private, KeyCertificate(pair.public))
      return pair
    }
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey

    override fun engineGetCertificateChain(alias: String) = entries[alias]?.let { arrayOf(it.certificate) }

    override fun engineGetCertificate(alias: String) = entries[alias]?.certificate

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)

    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)

    override fun engineSize() = entries.size

    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key

    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }

  companion object {
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Installs a fresh provider, so it sees the Android classes of the running host. */
    @JvmStatic
    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
