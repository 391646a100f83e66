/*
 * The widget scope, the broadcast runners and the suspend jobs of SubscriptionUsageProvider: each
 * job or callback runs one of the provider's suspend methods on a scope, picked by the int that the
 * provider passes.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.elsatia.mobile.SubscriptionUsageProvider
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object WidgetBackground {
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

/** Runs block on dispatcher while goAsync keeps the broadcast alive; a failure is logged. */
object ReceiverAsync {
  fun runAsync(receiver: BroadcastReceiver, dispatcher: CoroutineDispatcher, block: suspend (CoroutineScope) -> Unit) {
    val pendingResult = receiver.goAsync()
    val scope = CoroutineScope(SupervisorJob() + dispatcher)
    scope.launch {
      try {
        block(this)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        Log.e("GlanceAppWidget", "BroadcastReceiver execution failed", e)
      } finally {
        scope.cancel()
        pendingResult?.finish()
      }
    }
  }
}

/** Runs the callback inline, blocking, where blocking is allowed: off the main thread. */
object InlineRunner {
  fun tryRun(context: Context, callback: suspend (CoroutineScope, Context) -> Unit): Boolean {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return false
    }
    runBlocking { callback(this, context) }
    return true
  }
}

/** 0: runAction with the action key; 1: handleOptionsChanged with the new options. */
class WidgetCallback(private val provider: SubscriptionUsageProvider, private val appWidgetId: Int, private val arg: Any, private val kind: Int) : suspend (CoroutineScope, Context) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, context: Context) {
    if (kind == 0) provider.runAction(scope, context, appWidgetId, arg as String)
    else provider.handleOptionsChanged(scope, context, appWidgetId, arg as Bundle)
  }
}

/** 0: updateWidgets for deleted ids; 1: updateAllWidgets. */
class WidgetsCallback(private val provider: SubscriptionUsageProvider, private val appWidgetIds: IntArray, private val kind: Int) : suspend (CoroutineScope, Context) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, context: Context) {
    if (kind == 0) provider.updateWidgets(scope, context, appWidgetIds)
    else provider.updateAllWidgets(scope, context, appWidgetIds)
  }
}

/** The queued form of WidgetCallback. 2: handleOptionsChanged with the new options; 3: runAction with the action key. */
class WidgetJob(private val provider: SubscriptionUsageProvider, private val context: Context, private val appWidgetId: Int, private val arg: Any, completion: Continuation<*>?, private val kind: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    WidgetCallback(provider, appWidgetId, arg, if (kind == 2) 1 else 0)(scope, context)
  }
}

/** The queued form of WidgetsCallback, with the same kinds. */
class WidgetsJob(private val provider: SubscriptionUsageProvider, private val context: Context, private val appWidgetIds: IntArray, completion: Continuation<*>?, private val kind: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    WidgetsCallback(provider, appWidgetIds, kind)(scope, context)
  }
}

/** One widget's update. */
class WidgetAsyncJob(private val provider: SubscriptionUsageProvider, private val context: Context, private val appWidgetId: Int, completion: Continuation<*>?, kind: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    provider.widget.runUpdate(context, WidgetHandle(appWidgetId), null, null)
  }
}

/** The init job: records the provider as the one that serves the usage widget. */
class ReceiverJob(private val context: Context, private val provider: SubscriptionUsageProvider, completion: Continuation<*>?, kind: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    WidgetRegistry.serve(context, UsageWidget.SOURCE, ComponentName(context, provider.javaClass))
  }
}

/** Draws every placed widget of the source again, from its saved props. */
class SourceJob(private val context: Context, private val source: String, completion: Continuation<*>?, kind: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val provider = WidgetRegistry.providerFor(context, source) ?: return
    for (appWidgetId in AppWidgetManager.getInstance(context).getAppWidgetIds(provider)) {
      UsageWidget.draw(context, appWidgetId, source)
    }
  }
}
