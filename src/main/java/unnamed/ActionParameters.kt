/* The action parameters that actionParametersFromBundle reads from an action callback bundle. */
package unnamed

/** Parameters by key. */
class ActionParameters(val values: MutableMap<ActionParameterKey, Any>)

/** A parameter key, equal to another of the same name. */
data class ActionParameterKey(val name: String)

/** The key of the checked state that a toggled widget control reports. */
object CheckedState {
  val key = ActionParameterKey("android.widget.extra.CHECKED")
}
