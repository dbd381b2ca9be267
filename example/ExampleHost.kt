// The host's part, as the platform and the Expo runtime do it in a phone app: installs the keystore
// stand-in, reads expo-module.config.json, creates the module it names and calls its functions by
// name, printing what JavaScript would get. Calls come from -Dcalls="ensure k1; sign k1 aGVsbG8=".
package unnamed

import android.util.Base64
import expo.modules.kotlin.modules.Module
import keystore.DeviceKeyStore
import java.io.File
import java.security.Security
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Registered before any call, so that keystore lookups made while the calls run can resolve to
 * this provider.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test fun run() {
    Security.addProvider(DeviceKeyStore())
    val config = JSONObject(File("expo-module.config.json").readText())
    // Only the first class listed under android.modules is loaded, and it needs a no-argument
    // constructor and must extend Module, or the cast throws.
    val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
      .getDeclaredConstructor().newInstance() as Module
    val definition = module.definition()
    val calls = System.getProperty("calls")
      ?: "ensure demo; sign demo aGVsbG8=; has demo; remove demo; has demo; rsaNew; setSecure true"
    for (call in calls.split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = call.split(Regex("\\s+"))
      // The first word names the function and the rest are its arguments, where true and false
      // become Booleans and all else stays a String, e.g. "sign k1 aGVsbG8=" passes ("k1",
      // "aGVsbG8=").
      val args = words.drop(1).map { when (it) { "true" -> true; "false" -> false; else -> it } }
      // An unknown function name makes getValue throw, which ends the run.
      val result = definition.functions.getValue(words[0])(args)
      println("${definition.name}.$call -> ${js(result)}")
    }
  }

  /**
   * Byte arrays come out as unwrapped Base64, and maps as JSON text with escaped slashes undone.
   */
  private fun js(value: Any?): Any? = when (value) {
    is ByteArray -> Base64.encodeToString(value, Base64.NO_WRAP)
    is Map<*, *> -> JSONObject(value).toString().replace("\\/", "/")
    else -> value
  }
}
