/*
 * The usage widget: one session per placed widget, drawn with RemoteViews from the props that the
 * app's script side saves for its source, plus the registry of interaction handlers, the props
 * store and the interaction event emitter.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.elsatia.mobile.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import org.json.JSONObject

class WidgetHandle(val appWidgetId: Int)

class WidgetSession(val appWidgetId: Int, var options: Bundle?)

/** 0: the session takes the new options; 1: the session runs the action key. */
class SessionBlock(private val arg: Any, completion: Continuation<*>?, private val kind: Int) {
  fun run(widget: UsageWidget, context: Context, session: WidgetSession) {
    if (kind == 0) session.options = arg as Bundle
    else widget.runAction(context, arg as String)
  }
}

class UsageWidget(val name: String) {
  /** A deleted widget's session and actions are dropped. */
  suspend fun processWidget(context: Context, appWidgetId: Int) {
    sessions.remove(appWidgetId)
    actions.keys.removeAll { it.startsWith("$SOURCE:$appWidgetId:") }
  }

  /** A new session starts with options; block then runs in the session and the widget is drawn. */
  suspend fun runUpdate(context: Context, handle: WidgetHandle, options: Bundle?, block: SessionBlock?) {
    val id = handle.appWidgetId
    val session = sessions.getOrPut(id) { WidgetSession(id, options) }
    block?.run(this, context, session)
    draw(context, id, SOURCE)
  }

  fun runAction(context: Context, key: String) {
    val action = actions[key]
    if (action == null) {
      Log.w(name, "No action registered for key $key")
    } else {
      action(context)
    }
  }

  companion object {
    /** The source whose props the usage widget shows. */
    const val SOURCE = "usage"
    val sessions = ConcurrentHashMap<Int, WidgetSession>()
    private val actions = ConcurrentHashMap<String, (Context) -> Unit>()

    /**
     * Shows the source's saved props ("title", "used" and "limit") and registers the refresh
     * action, which sends the widget's interaction with target "refresh". Draws run one at a time,
     * each reading the props it pushes, so the last one pushed shows the latest props.
     */
    @Synchronized
    fun draw(context: Context, appWidgetId: Int, source: String) {
      val manager = AppWidgetManager.getInstance(context)
      val props = WidgetRegistry.propsFor(context, source) ?: emptyMap()
      val views = RemoteViews(context.packageName, R.layout.widget_usage)
      views.setTextViewText(R.id.widget_title, props["title"]?.toString() ?: "")
      views.setTextViewText(R.id.widget_usage, if (props.containsKey("used")) "${props["used"]} / ${props["limit"]}" else "")
      val provider = manager.getAppWidgetInfo(appWidgetId)?.provider
      if (provider != null) {
        val key = "$source:$appWidgetId:refresh"
        actions[key] = { ctx ->
          ctx.sendBroadcast(Intent("expo.modules.widgets.ACTION_WIDGET_INTERACTION").setComponent(provider)
            .putExtra("expo.modules.widgets.extra.SOURCE", source).putExtra("expo.modules.widgets.extra.TARGET", "refresh"))
        }
        val trigger = Intent("ACTION_TRIGGER_LAMBDA").setComponent(provider)
          .putExtra("EXTRA_ACTION_KEY", key).putExtra("EXTRA_APPWIDGET_ID", appWidgetId)
        views.setOnClickPendingIntent(R.id.widget_refresh,
          PendingIntent.getBroadcast(context, appWidgetId, trigger, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
      }
      manager.updateAppWidget(appWidgetId, views)
    }
  }
}

/** An interaction handler of the app's script side: gets the stored props and the arguments, returns props to merge or null. */
fun interface WidgetHandler {
  fun handle(props: Map<String, Any?>?, arguments: Map<String, Any?>): Map<String, Any?>?
}

object WidgetRegistry {
  private val handlers = ConcurrentHashMap<String, WidgetHandler>()

  /** Called by the app's script side for each source that it handles. */
  fun register(source: String, handler: WidgetHandler) {
    handlers[source] = handler
  }

  fun handlerFor(context: Context, source: String): WidgetHandler? = handlers[source]

  fun propsFor(context: Context, source: String): Map<String, Any?>? =
    WidgetPropsStore.load(context, "__expo_widgets_" + source + "_props")

  /** Remembers, across processes, the provider whose widgets show source. */
  fun serve(context: Context, source: String, provider: ComponentName) {
    WidgetPropsStore.preferences(context).edit().putString("provider:$source", provider.flattenToString()).apply()
  }

  fun providerFor(context: Context, source: String): ComponentName? =
    WidgetPropsStore.preferences(context).getString("provider:$source", null)?.let(ComponentName::unflattenFromString)
}

object WidgetHandlers {
  fun baseArguments(context: Context): Map<String, Any?> =
    mapOf("platform" to "android", "locale" to context.resources.configuration.locales[0].toLanguageTag())

  fun execute(context: Context, handler: WidgetHandler, props: Map<String, Any?>?, arguments: Map<String, Any?>): Map<String, Any?>? =
    handler.handle(props, arguments)
}

/** Props maps kept as JSON in the app's preferences. */
object WidgetPropsStore {
  fun preferences(context: Context) = context.getSharedPreferences("expo_widgets", Context.MODE_PRIVATE)

  fun save(context: Context, key: String, props: Map<String, Any?>) {
    preferences(context).edit().putString(key, JSONObject(props).toString()).apply()
  }

  fun load(context: Context, key: String): Map<String, Any?>? {
    val json = JSONObject(preferences(context).getString(key, null) ?: return null)
    return json.keys().asSequence().associateWith { json.opt(it).takeUnless { value -> value == JSONObject.NULL } }
  }
}

class WidgetEventEmitter {
  fun interface Listener {
    fun onInteraction(source: String, target: String, payload: Map<String, Any?>?)
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun emitInteraction(source: String, target: String, payload: Map<String, Any?>?) {
    for (listener in listeners) {
      listener.onInteraction(source, target, payload)
    }
  }

  companion object {
    val shared = WidgetEventEmitter()
  }
}
