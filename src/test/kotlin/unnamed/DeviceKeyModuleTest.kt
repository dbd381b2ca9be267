/*
 * Calls each module function through the same name-to-function map the host uses, with the
 * keystore provider registered before every test. The results are checked with the JVM's own
 * crypto: the EC public key is rebuilt from its raw point, raw signatures are re-encoded as DER,
 * and the RSA and AES-GCM output is unwrapped by hand. Keys persist in the provider's process-wide
 * map, so each test uses its own alias.
 */
package unnamed

import android.os.Build
import android.util.Base64
import keystore.DeviceKeyStore
import java.math.BigInteger
import java.security.*
import java.security.spec.X509EncodedKeySpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceKeyModuleTest {
  private val functions = DeviceKeyModule().definition().functions
  private fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
  private fun b64(s: String) = Base64.decode(s, Base64.DEFAULT)
  private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
  private fun rsa() = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")

  @Before fun keystore() { Security.addProvider(DeviceKeyStore()) }

  @Test fun ensureCreatesP256KeyOnceAndReusesIt() {
    val first = call("ensure", "e1") as Map<*, *>
    val point = b64(first["publicKey"] as String)
    // An uncompressed P-256 point is a 0x04 byte, then 32-byte X and 32-byte Y, 65 bytes in all.
    assertEquals(65, point.size)
    assertEquals(4.toByte(), point[0])
    assertEquals("EC-P256", first["keyAlgorithm"])
    val fp = MessageDigest.getInstance("SHA-256").digest(point)
    // The handle is the alias bytes followed by the point's SHA-256, e.g. 2 bytes for "e1" plus
    // 32, 34 in all.
    assertArrayEquals("e1".toByteArray() + fp, b64(first["keyHandle"] as String))
    assertEquals(Build.MODEL, first["deviceModel"])
    assertEquals("software", first["securityLevel"])
    // A second ensure on the same alias must give back the same key, not a new one.
    assertEquals(first["publicKey"], (call("ensure", "e1") as Map<*, *>)["publicKey"])
  }

  @Test fun signGivesRawSignaturesThatVerifyForEveryHalfLength() {
    val point = b64((call("ensure", "s1") as Map<*, *>)["publicKey"] as String)
    // With the 65-byte point appended, this prefix forms an X.509 encoding that KeyFactory
    // accepts.
    val p256 = hex("3059301306072a8648ce3d020106082a8648ce3d030107034200")
    val public = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(p256 + point))
    var long = 0; var short = 0; var n = 0
    // Fresh challenges are signed until both DER edge cases appear, stopping after 5000 tries: a
    // half with its top bit set and a half whose leading zero byte DER drops.
    while ((long == 0 || short == 0) && n++ < 5000) {
      val challenge = "challenge $n".toByteArray()
      val rs = call("sign", "s1", Base64.encodeToString(challenge, Base64.NO_WRAP)) as ByteArray
      assertEquals(64, rs.size)
      // Each 32-byte half becomes a DER INTEGER, since BigInteger(1, ...) strips leading zeros and
      // adds a sign byte for a set top bit, e.g. a half starting 0x80 encodes as 33 bytes.
      val der = listOf(rs.copyOf(32), rs.copyOfRange(32, 64)).flatMap {
        if (it[0] < 0) long++ else if (it[0] == 0.toByte() && it[1] >= 0) short++
        val v = BigInteger(1, it).toByteArray(); listOf<Byte>(2, v.size.toByte()) + v.toList()
      }
      val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(public); update(challenge) }
      // Single-byte lengths are enough, because each INTEGER is at most 35 bytes with its header
      // and the sequence at most 70.
      assertTrue(verifier.verify((listOf<Byte>(0x30, der.size.toByte()) + der).toByteArray()))
    }
    assertTrue(long > 0 && short > 0)
  }

  @Test fun hasAndRemoveFollowTheKey() {
    call("ensure", "h1")
    assertEquals(true, call("has", "h1"))
    assertEquals(true, call("remove", "h1"))
    // Removing a key that is already gone reports false instead of throwing.
    assertEquals(false, call("remove", "h1"))
    assertEquals(false, call("has", "h1"))
  }

  @Test fun rsaEncryptWrapsAesGcmWithHeaderAsAad() {
    val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts its own line.
    val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(pair.public.encoded, Base64.DEFAULT) +
      "-----END PUBLIC KEY-----"
    val out = call("rsaEncrypt", "header", "the body", pem) as String
    // The output joins three parts: 344 Base64 characters of the OAEP-wrapped AES key (256 bytes
    // for a 2048-bit key), then 24 hex characters of a 12-byte IV, then the hex ciphertext with a
    // 96-bit tag.
    val aesKey = rsa().apply { init(Cipher.DECRYPT_MODE, pair.private) }.doFinal(b64(out.take(344)))
    val iv = hex(out.substring(344, 368))
    fun open(header: String) = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(96, iv))
      updateAAD(header.toByteArray())
    }.doFinal(hex(out.substring(368)))
    assertEquals("the body", String(open("header")))
    // A different header fails the tag check, which shows the header is bound as AAD.
    assertThrows(AEADBadTagException::class.java) { open("other") }
    val empty = assertThrows(IllegalArgumentException::class.java) { call("rsaEncrypt", "h", "b", "") }
    assertEquals("pubKey cannot be empty", empty.message)
  }

  @Test fun rsaNewKeyDecryptsUntilDropped() {
    val key = call("rsaNew") as Map<*, *>
    val pem = key["pubKey"] as String
    assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("\n-----END PUBLIC KEY-----"))
    // The Base64 body sits unwrapped on the second line, so that one line holds the whole key.
    val public = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(b64(pem.lines()[1])))
    val ct = rsa().apply { init(Cipher.ENCRYPT_MODE, public) }.doFinal("short text".toByteArray())
    val ctB64 = Base64.encodeToString(ct, Base64.NO_WRAP)
    assertEquals("short text", call("rsaDecrypt", key["id"], ctB64))
    assertEquals(true, call("rsaDrop", key["id"]))
    assertEquals(false, call("rsaDrop", key["id"]))
    // Once the key is dropped, decrypt gives an empty string instead of throwing.
    assertEquals("", call("rsaDecrypt", key["id"], ctB64))
  }

  @Test fun setSecureReturnsItsFlag() {
    assertEquals(true, call("setSecure", true))
    assertEquals(false, call("setSecure", false))
  }
}
