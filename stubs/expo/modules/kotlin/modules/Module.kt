// Stand-in for the Expo runtime's module API, the host program that loads this module in a phone
// app. It only keeps each function by name, so that a host can call it with a list of arguments.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init { body() }

  fun Name(name: String) { this.name = name }
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  /**
   * Arguments are only cast, whereas the Expo runtime converts JavaScript values to the parameter
   * types.
   */
  fun <A> Function(name: String, body: (A) -> Any?) { functions[name] = { body(it[0] as A) } }
  fun <A, B> Function(name: String, body: (A, B) -> Any?) { functions[name] = { body(it[0] as A, it[1] as B) } }
  fun <A, B, C> Function(name: String, body: (A, B, C) -> Any?) {
    functions[name] = { body(it[0] as A, it[1] as B, it[2] as C) }
  }
}
