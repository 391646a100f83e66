/* The action parameters that actionParametersFromBundle reads from an action callback bundle. */
package unnamed

/** Parameters by key. */
class hs8(val a: MutableMap<f8, Any>)

/** A parameter key, equal to another of the same name. */
data class f8(val name: String)

/** The key of the checked state that a toggled widget control reports. */
object rkg {
  val a = f8("android.widget.extra.CHECKED")
}
