/*
 * Exposes an Expo native module that keeps EC P-256 signing keys in the Android Keystore and does
 * RSA and AES hybrid encryption. ensure creates a key under a caller-chosen alias on first use.
 * sign then uses that key and turns the platform's DER signature into a 64-byte r||s form, while
 * has and remove query and delete aliases. rsaNew makes an RSA pair whose private key stays in an
 * in-memory map under a random id, which rsaDecrypt and rsaDrop look up. rsaEncrypt wraps a fresh
 * AES-256-GCM key under a supplied RSA public key.
 */
package unnamed

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class DeviceKeyModule : Module() {
  /**
   * Holds PKCS#8-encoded RSA private keys from rsaNew, keyed by "_rsa" plus the returned id, in
   * memory for as long as this module instance lives.
   */
  private val cache = ConcurrentHashMap<String, ByteArray>()

  override fun definition() = ModuleDefinition {
    Name("HoundsDeviceKey")

    Function("ensure") { alias: String ->
      val ks = keyStore()
      // A key is generated only when the alias is absent, so repeated calls return the same public
      // key and fingerprint.
      if (!ks.containsAlias(alias)) {
        generateKey(alias)
      }
      val public = ks.getCertificate(alias).publicKey as ECPublicKey
      val pub = publicKeyBytes(public)
      val fp = MessageDigest.getInstance("SHA-256").digest(pub)
      // keyHandle is the UTF-8 alias bytes followed by the 32-byte SHA-256 of the 65-byte
      // uncompressed public key, so alias "a" gives 33 bytes before Base64.
      mapOf(
        "publicKey" to Base64.encodeToString(pub, Base64.NO_WRAP),
        "keyAlgorithm" to "EC-P256",
        "keyHandle" to Base64.encodeToString(alias.toByteArray(Charsets.UTF_8) + fp, Base64.NO_WRAP),
        "saltHash" to "",
        "deviceModel" to Build.MODEL,
        "securityLevel" to keyLevel(ks.getKey(alias, null) as PrivateKey),
        "keyCreatedAt" to ks.getCreationDate(alias).toInstant().toString(),
      )
    }

    Function("sign") { alias: String, challengeB64: String ->
      val key = keyStore().getKey(alias, null) as PrivateKey
      val signature = Signature.getInstance("SHA256withECDSA")
      signature.initSign(key)
      signature.update(Base64.decode(challengeB64, Base64.DEFAULT))
      val rawSig = signature.sign()
      // DER SEQUENCE { INTEGER r, INTEGER s } -> fixed-size r || s
      val rLen = rawSig[3].toInt()
      // Bytes 0 to 3 are the SEQUENCE tag, its length, the INTEGER tag and r's length. r is 33
      // bytes when a zero sign byte leads it, which toFixed32 later strips.
      val r = rawSig.copyOfRange(4, 4 + rLen)
      // s's INTEGER tag sits at 4 + rLen and its length follows. With rLen 32, sLen is at index 37
      // and s starts at 38.
      val sLen = rawSig[5 + rLen].toInt()
      val s = rawSig.copyOfRange(6 + rLen, 6 + rLen + sLen)
      // Returns 64 bytes, with r and s each padded or trimmed to 32.
      toFixed32(BigInteger(1, r)) + toFixed32(BigInteger(1, s))
    }

    Function("has") { alias: String ->
      keyStore().containsAlias(alias)
    }

    Function("remove") { alias: String ->
      val ks = keyStore()
      if (ks.containsAlias(alias)) {
        // Returns true only when an entry existed and was deleted.
        ks.deleteEntry(alias)
        true
      } else {
        false
      }
    }

    Function("rsaEncrypt") { header: String, body: String, pubPem: String ->
      // Parse .pem (base64 DER with BEGIN/END lines)
      val pubB64 = pubPem
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("\n", "").trim()
      val keyBytes = android.util.Base64.decode(
        pubB64,
        android.util.Base64.DEFAULT
      )
      require(keyBytes.isNotEmpty()) { "pubKey cannot be empty" }

      val spec = X509EncodedKeySpec(keyBytes)
      val kf = KeyFactory.getInstance("RSA")
      val wrapKey = kf.generatePublic(spec)

      // 1. Generate 256-bit AES key + 96-bit IV
      val aesKey = ByteArray(32)
      val iv = ByteArray(12)
      val rnd = SecureRandom()
      rnd.nextBytes(aesKey)
      rnd.nextBytes(iv)

      // 2. Encrypt AES-256-GCM with auth tag appended to ciphertext
      val aesSpec = SecretKeySpec(aesKey, 0, aesKey.size, "AES")
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The tag length is 12*8 = 96 bits, so 12 tag bytes follow the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, aesSpec, GCMParameterSpec(12 * 8, iv))
      // The header is authenticated but not encrypted, so decryption needs the identical header
      // bytes.
      cipher.updateAAD(header.toByteArray(Charsets.UTF_8))
      val ctAndTag = cipher.doFinal(body.toByteArray(Charsets.UTF_8))

      // 3. RSA-OAEP-SHA256 wrap AES key
      val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
      rsa.init(Cipher.ENCRYPT_MODE, wrapKey)
      val wrapped = rsa.doFinal(aesKey)

      // 4. Wrapped key (base64) followed by hex IV and hex ciphertext+tag
      val keyAes = Base64.encodeToString(wrapped, Base64.NO_WRAP)
      // The parts have no separators. With a 2048-bit RSA key the wrapped key is 344 Base64 chars,
      // then come 24 hex chars of IV, then 2 hex chars per ciphertext-and-tag byte.
      keyAes + iv.joinToString("") { b -> "%02x".format(b) } + ctAndTag.joinToString("") { b -> "%02x".format(b) }
    }

    Function("rsaNew") {
      val kpgen = KeyPairGenerator.getInstance("RSA")
      kpgen.initialize(2048)
      val kp = kpgen.generateKeyPair()
      val pk = kp.private
      val pu = kp.public

      val id = UUID.randomUUID().toString()
      // rsaDrop is the only place this entry is removed.
      cache["_rsa"+id] = pk.encoded
      val b64 = Base64.encodeToString(pu.encoded, Base64.NO_WRAP)
      val pem = buildString {
        append("-----BEGIN PUBLIC KEY-----\n")
        append(b64)
        append("\n-----END PUBLIC KEY-----")
      }
      mapOf(
        "id" to id,
        "pubKey" to pem,
      )
    }

    Function("rsaDecrypt") { id: String, ciphertextB64: String ->
      val encoded = cache["_rsa"+id] ?: return@Function ""
      val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(encoded))
      val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
      rsa.init(Cipher.DECRYPT_MODE, privateKey)
      String(rsa.doFinal(Base64.decode(ciphertextB64, Base64.DEFAULT)), Charsets.UTF_8)
    }

    // Returns true only if the id still had a cached key.
    Function("rsaDrop") { id: String ->
      cache.remove("_rsa"+id) != null
    }

    // Returns the flag unchanged and touches no state.
    Function("setSecure") { flag: Boolean ->
      flag
    }
  }

  private fun generateKey(alias: String) {
    val kpg = KeyPairGenerator.getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // On API 28+ a StrongBox key is tried first. A ProviderException falls through to a key
      // without StrongBox.
      try { kpg.initialize(buildKeySpec(alias, true)); kpg.generateKeyPair(); return }
      catch (e: ProviderException) { }
    }
    kpg.initialize(buildKeySpec(alias, false)); kpg.generateKeyPair()
  }
  /**
   * The Android keystore must be loaded before any query, and each call builds a new instance.
   */
  private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  private fun buildKeySpec(alias: String, strongBox: Boolean): KeyGenParameterSpec {
    // Keys are restricted to signing with SHA-256 on the secp256r1 curve.
    return KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256).apply { if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setIsStrongBoxBacked(true) }.build()
  }
  private fun keyLevel(key: PrivateKey) = try {
    val i = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java)
    // API 31+ reports the exact level. Older versions only separate hardware from software, so any
    // hardware key reports "tee", and any exception gives "unknown".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) when (i.securityLevel) {
      KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
      KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
      KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
      else -> "unknown"
    }
    else if (i.isInsideSecureHardware) "tee" else "software"
  } catch (e: Exception) { "unknown" }
  /**
   * Produces 65 bytes: the 0x04 uncompressed-point prefix, then 32-byte X and 32-byte Y.
   */
  private fun publicKeyBytes(pub: ECPublicKey) = byteArrayOf(4) + toFixed32(pub.w.affineX)+toFixed32(pub.w.affineY)
  /**
   * toByteArray is signed big-endian, so a 33-byte value with a sign byte keeps its last 32 bytes.
   * Shorter values are zero-padded on the left, so 31 bytes gains one leading zero.
   */
  private fun toFixed32(n: java.math.BigInteger) = n.toByteArray().let { if (it.size==32) it else if (it.size>32) it.copyOfRange(it.size-32, it.size) else ByteArray(32-it.size) + it }
}
