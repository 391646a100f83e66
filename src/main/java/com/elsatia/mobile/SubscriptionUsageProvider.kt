/*
 * Receives home screen widget broadcasts and routes them to one UsageWidget. Update, delete,
 * options and trigger events first offer a callback to InlineRunner.tryRun. When that returns
 * false, a matching job runs through ReceiverAsync on the shared background dispatcher. Each
 * suspend method starts ReceiverJob through launchInit before it works on the widget. Interaction
 * broadcasts skip all of this: onReceive runs the registered handler itself, saves merged props,
 * emits an event and launches a background job. Other actions go through handleBroadcast, which
 * logs errors instead of rethrowing them.
 */
package com.elsatia.mobile

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import unnamed.InlineRunner
import unnamed.ReceiverAsync
import unnamed.ReceiverJob
import unnamed.SessionBlock
import unnamed.SourceJob
import unnamed.UsageWidget
import unnamed.WidgetAsyncJob
import unnamed.WidgetBackground
import unnamed.WidgetCallback
import unnamed.WidgetEventEmitter
import unnamed.WidgetHandle
import unnamed.WidgetHandlers
import unnamed.WidgetJob
import unnamed.WidgetPropsStore
import unnamed.WidgetRegistry
import unnamed.WidgetsCallback
import unnamed.WidgetsJob

class SubscriptionUsageProvider : AppWidgetProvider()
{
  override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle)
  {
    // A job is built and queued on the background dispatcher only when the inline attempt returns
    // false.
    if (!InlineRunner.tryRun(context, WidgetCallback(this, appWidgetId, newOptions, 1)))
    {
      ReceiverAsync.runAsync(this, dispatcher, WidgetJob(this, context, appWidgetId, newOptions, null, 2));
    }
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray)
  {
    // Same inline-then-async pattern as options changes, applied to the deleted ids.
    if (!InlineRunner.tryRun(context, WidgetsCallback(this, appWidgetIds, 0)))
    {
      ReceiverAsync.runAsync(this, dispatcher, WidgetsJob(this, context, appWidgetIds, null, 0));
    }
  }

  override fun onReceive(context: Context, intent: Intent)
  {
    // Interaction broadcasts always return from this branch. A missing source or target extra, or
    // no registered handler, drops the broadcast without an event.
    if (intent.action == ACTION_WIDGET_INTERACTION)
    {
      val source = intent.getStringExtra(EXTRA_SOURCE);

      if (source != null)
      {
        val target = intent.getStringExtra(EXTRA_TARGET);

        if (target != null)
        {
          val appContext = context.applicationContext;
          val registration = WidgetRegistry.handlerFor(appContext, source);

          if (registration != null)
          {
            val handlerProps = WidgetRegistry.propsFor(appContext, source)
            // Adding the pair puts "target" in the map and replaces any "target" already in the
            // base arguments.
            val arguments = WidgetHandlers.baseArguments(appContext) + Pair("target", target);
            val result = WidgetHandlers.execute(appContext, registration, handlerProps, arguments);

            // A null result leaves the stored props unchanged, but the event is still emitted.
            if (result != null)
            {
              // Result entries override props with the same key, and null props count as empty.
              // For source "usage" the key is "__expo_widgets_usage_props".
              WidgetPropsStore.save(appContext, "__expo_widgets_" + source + "_props", (handlerProps ?: emptyMap()) + result)
            }

            WidgetEventEmitter.shared.emitInteraction(source, target, null);

            // Launched on the shared widget scope; the launched task is neither kept nor awaited
            // here.
            WidgetBackground.scope.launch(block = SourceJob(appContext.applicationContext, source, null, 4));
          }
        }
      }

      return;
    }

    handleBroadcast(context, intent);
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray)
  {
    // Uses the same WidgetsCallback and WidgetsJob types as onDeleted, told apart by their last
    // argument.
    if (!InlineRunner.tryRun(context, WidgetsCallback(this, appWidgetIds, 1)))
    {
      ReceiverAsync.runAsync(this, dispatcher, WidgetsJob(this, context, appWidgetIds, null, 1));
    }
  }



  /**
   * Starts the init job, then processes each id in order; an empty array only starts the init job.
   */
  suspend fun updateWidgets(scope: CoroutineScope, context: Context, appWidgetIds: IntArray)
  {
    launchInit(scope, context)
    for (id in appWidgetIds) {
      widget.processWidget(context, id)
    }
  }

  suspend fun runAction(scope: CoroutineScope, context: Context, appWidgetId: Int, actionKey: String)
  {
    launchInit(scope, context)

    // The action key reaches the widget inside a SessionBlock, and no options are passed.
    widget.runUpdate(context, WidgetHandle(appWidgetId), null, SessionBlock(actionKey, null, 1))
  }

  suspend fun handleOptionsChanged(scope: CoroutineScope, context: Context, appWidgetId: Int, newOptions: Bundle)
  {
    launchInit(scope, context);

    // The new options are passed both directly and inside the SessionBlock.
    widget.runUpdate(context, WidgetHandle(appWidgetId), newOptions, SessionBlock(newOptions, null, 0));
  }

  suspend fun updateAllWidgets(scope: CoroutineScope, context: Context, glanceIds: IntArray)
  {
    launchInit(scope, context);

    // Sized to one task per id. Every task is started before any is awaited, then awaitAll waits
    // on the whole list.
    val list = ArrayList<Deferred<*>>(glanceIds.size);

    for (id in glanceIds)
    {
      list.add(scope.async(block = WidgetAsyncJob(this, context, id, null, 2)))
    }

    list.awaitAll()
  }

  fun handleBroadcast(context: Context, intent: Intent) {
    try {
      when (intent.action) {
        ACTION_TRIGGER_LAMBDA -> {
          // A missing key or id throws, and the catch below turns that into a log entry instead of
          // a crash.
          val key = intent.getStringExtra(EXTRA_ACTION_KEY) ?: run {
            throw IllegalStateException("Intent is missing ActionKey extra")
          }
          val glanceId = intent.getIntExtra(EXTRA_APPWIDGET_ID, -1)
            .takeIf { it != -1 } ?: run {
            throw IllegalStateException("Intent is missing AppWidgetId extra")
          }

          if (!InlineRunner.tryRun(context, WidgetCallback(this, glanceId, key, 0))) {
            ReceiverAsync.runAsync(this, dispatcher, WidgetJob(this, context, glanceId, key, null, 3));
          }
        }

        // Locale changes and the Glance debug action refresh widgets by calling onUpdate directly.
        Intent.ACTION_LOCALE_CHANGED,
        "androidx.glance.appwidget.action.DEBUG_UPDATE" -> {
          val appWidgetManager = AppWidgetManager.getInstance(context)
          val componentName = ComponentName(
            context.packageName,
            javaClass.canonicalName ?: error("no canonical name")
          )
          // Ids carried in the broadcast take priority; otherwise every widget bound to this
          // provider's component is refreshed. checkNotNull throws when the extra exists but holds
          // no int array.
          val appWidgetIds = if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            checkNotNull(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
          } else {
            appWidgetManager.getAppWidgetIds(componentName)
          }

          onUpdate(context, appWidgetManager, appWidgetIds)
        }

        else -> {
          // Other actions go to AppWidgetProvider, which dispatches standard widget actions to
          // onUpdate, onDeleted and the other overrides above.
          super.onReceive(context, intent)
        }
      }
    } catch (e: CancellationException) {
      // Ignore.
    } catch (e: Throwable) {
      // Any other failure is logged and swallowed, while cancellation is ignored silently.
      Log.e("GlanceAppWidget", "Error in Glance App Widget", e)
    }
  }

  fun launchInit(scope: CoroutineScope, context: Context)
  {
    // Starts ReceiverJob in the given scope; the returned task is not kept.
    scope.launch(block = ReceiverJob(context, this, null, 26));
  }



  /**
   * Shared by every ReceiverAsync.runAsync call in this class.
   */
  val dispatcher: CoroutineDispatcher = Dispatchers.Default;
  /**
   * One widget instance serves every id this provider receives.
   */
  val widget = UsageWidget("SubscriptionUsage");



  companion object
  {
    // Keys of the interaction broadcast handled in onReceive.
    private const val ACTION_WIDGET_INTERACTION = "expo.modules.widgets.ACTION_WIDGET_INTERACTION"
    private const val EXTRA_SOURCE = "expo.modules.widgets.extra.SOURCE"
    private const val EXTRA_TARGET = "expo.modules.widgets.extra.TARGET"
    // Keys of the trigger broadcast handled in handleBroadcast.
    private const val ACTION_TRIGGER_LAMBDA = "ACTION_TRIGGER_LAMBDA"
    private const val EXTRA_ACTION_KEY = "EXTRA_ACTION_KEY"
    private const val EXTRA_APPWIDGET_ID = "EXTRA_APPWIDGET_ID"
  }
}
