// Stand-in for the device keystore: on a phone the platform installs the "AndroidKeyStore"
// provider, backed by the device's secure hardware. Here the keys are software keys from the JVM's
// own EC generator, kept in memory for the life of the process, and StrongBox is never available.
package keystore

import android.security.keystore.*
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.*
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

private fun no(): Nothing = throw UnsupportedOperationException("not in the keystore stand-in")

class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "device keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  companion object {
    private val keys = ConcurrentHashMap<String, KeyPair>()
    private val born = ConcurrentHashMap<String, Date>()
  }

  class Cert(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded() = no()
    override fun verify(key: PublicKey) = no()
    override fun verify(key: PublicKey, sigProvider: String) = no()
    override fun toString() = "stand-in certificate"
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { Cert(it.public) }
    override fun engineDeleteEntry(alias: String) { keys.remove(alias); born.remove(alias) }
    override fun engineGetCertificateChain(alias: String) = no()
    override fun engineGetCreationDate(alias: String): Date? = born[alias]
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
    override fun engineAliases() = no()
    override fun engineSize() = no()
    override fun engineIsKeyEntry(alias: String) = no()
    override fun engineIsCertificateEntry(alias: String) = no()
    override fun engineGetCertificateAlias(cert: Certificate) = no()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
  }

  class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun initialize(keysize: Int, random: SecureRandom?) = no()
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      // Every StrongBox request fails here, whereas a device that has StrongBox would honour it.
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
    }
    /**
     * This always makes a software EC pair and ignores purposes, digests and the spec's other
     * options, unlike the real generator.
     */
    override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
      .apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      .also { born[spec.keystoreAlias] = Date(); keys[spec.keystoreAlias] = it }
  }

  class Factory : KeyFactorySpi() {
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      val alias = keys.entries.first { it.value.private == key }.key
      // This always returns a KeyInfo with a fixed 256-bit size, sign purpose and software level,
      // whatever class is asked for, while the real factory reports the key's actual properties.
      return keySpec.cast(KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
        KeyProperties.PURPOSE_SIGN, null, null, null, null, false, 0, 0, false, false, false, false, false, false,
        KeyProperties.SECURITY_LEVEL_SOFTWARE, 0))
    }
    override fun engineGeneratePublic(keySpec: KeySpec) = no()
    override fun engineGeneratePrivate(keySpec: KeySpec) = no()
    override fun engineTranslateKey(key: Key) = no()
  }
}
