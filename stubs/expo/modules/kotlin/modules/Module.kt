/*
 * Stand-in for Expo modules core's module API, part of the Expo runtime that can't run here. A
 * module's definition is recorded as it is declared, so that a host can create its view, set props
 * (then run the props-updated hook), call its async functions and manage the view's children.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import kotlin.reflect.KClass

/**
 * ModuleDefinition runs the builder lambda once and keeps the resulting name and view;
 * ViewDefinition keys props and async functions by name, so declaring a name again replaces its
 * earlier handler.
 */
abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()

class ModuleDefinitionData(val name: String?, val view: ViewDefinition<*>?)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(body)
  }

  fun build() = ModuleDefinitionData(name, view)
}

class ViewDefinition<T : View>(private val viewClass: KClass<T>) {
  val events = ArrayList<String>()
  var group: GroupViewDefinition<T>? = null
    private set
  private val props = LinkedHashMap<String, (T, Any?) -> Unit>()
  private val asyncFunctions = LinkedHashMap<String, (List<Any?>) -> Any?>()
  private var onPropsUpdated: ((T) -> Unit)? = null

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun <P : T> GroupView(body: GroupViewDefinition<P>.() -> Unit) {
    group = GroupViewDefinition<P>().apply(body) as GroupViewDefinition<T>
  }

  fun <P> Prop(name: String, body: (view: T, prop: P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  /**
   * Only this three-parameter form exists here, unlike Expo modules core, which also accepts
   * functions of other arities; a call with fewer than three arguments fails on the missing index.
   */
  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
    asyncFunctions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  fun OnViewDidUpdateProps(body: (view: T) -> Unit) {
    onPropsUpdated = body
  }

  fun createView(context: Context): T = viewClass.java.getConstructor(Context::class.java).newInstance(context)

  /** Sets a batch of props, then runs the props-updated hook once. */
  fun setProps(view: T, values: Map<String, Any?>) {
    for ((name, value) in values) {
      requireNotNull(props[name]) { "Unknown prop $name" }(view, value)
    }
    onPropsUpdated?.invoke(view)
  }

  fun callAsync(name: String, vararg args: Any?): Any? =
    requireNotNull(asyncFunctions[name]) { "Unknown function $name" }(args.toList())
}

class GroupViewDefinition<P : View> {
  var addChildView: ((P, View, Int) -> Unit)? = null
    private set
  var getChildCount: ((P) -> Int)? = null
    private set
  var getChildViewAt: ((P, Int) -> View?)? = null
    private set
  var removeChildView: ((P, View) -> Unit)? = null
    private set
  var removeChildViewAt: ((P, Int) -> Unit)? = null
    private set

  fun <C : View> AddChildView(body: (parent: P, child: C, index: Int) -> Unit) {
    addChildView = { parent, child, index -> body(parent, child as C, index) }
  }

  fun GetChildCount(body: (parent: P) -> Int) {
    getChildCount = body
  }

  fun GetChildViewAt(body: (parent: P, index: Int) -> View?) {
    getChildViewAt = body
  }

  fun <C : View> RemoveChildView(body: (parent: P, child: C) -> Unit) {
    removeChildView = { parent, child -> body(parent, child as C) }
  }

  fun RemoveChildViewAt(body: (parent: P, index: Int) -> Unit) {
    removeChildViewAt = body
  }
}
