/*
 * Runs the home-screen widget path end to end. Broadcasts to SubscriptionUsageProvider redraw
 * widgets from props saved in WidgetPropsStore. Clicks and interaction intents reach the handler
 * registered in WidgetRegistry, and events go to WidgetEventEmitter listeners. setUp saves usage
 * props, registers a handler that records its arguments and returns handlerResult, and adds a
 * listener that records source/target pairs. place binds ids in the shadow AppWidgetManager, send
 * broadcasts and idles the main looper, and usageText reads the drawn text. Drawing can finish
 * later, so most checks wait with eventually.
 */
package com.elsatia.mobile

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.ActionParameterKey
import unnamed.CheckedState
import unnamed.InlineRunner
import unnamed.ListenerCache
import unnamed.UsageWidget
import unnamed.WidgetEventEmitter
import unnamed.WidgetHandler
import unnamed.WidgetPropsStore
import unnamed.WidgetRegistry
import unnamed.actionParametersFromBundle
import unnamed.eventually

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private lateinit var app: Application
  private lateinit var component: ComponentName
  /**
   * Filled by the listener added in setUp as source/target strings.
   */
  private val events = CopyOnWriteArrayList<String>()
  /**
   * Each map is the arguments one handler call received.
   */
  private val handlerCalls = CopyOnWriteArrayList<Map<String, Any?>>()
  /**
   * Returned by the handler; null unless a test sets it, which leaves the saved props unchanged.
   */
  private var handlerResult: Map<String, Any?>? = null

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    component = ComponentName(app, SubscriptionUsageProvider::class.java)
    // With used 3 and limit 10, a drawn widget shows 3 / 10.
    WidgetPropsStore.save(app, "__expo_widgets_usage_props", mapOf("title" to "Plan", "used" to 3, "limit" to 10))
    // The host's part: the app's script side registers the handler for its source and listens for events.
    WidgetRegistry.register("usage", WidgetHandler { _, arguments -> handlerCalls.add(arguments); handlerResult })
    WidgetEventEmitter.shared.addListener { source, target, _ -> events.add("$source/$target") }
  }

  private fun place(vararg ids: Int) {
    for (id in ids) {
      // Binding an id to this provider lets getViewFor return its drawn views and lets a locale
      // change find every bound id.
      shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = component })
    }
  }

  private fun send(intent: Intent) {
    // Setting the component makes the broadcast explicit, so it goes to the provider only.
    app.sendBroadcast(intent.setComponent(component))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Null while the widget has not been drawn, which tests use to mean not yet drawn.
   */
  private fun usageText(id: Int): String? =
    shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.findViewById<TextView>(R.id.widget_usage)?.text?.toString()

  private fun update(vararg ids: Int) =
    send(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))

  @Test
  fun updateDrawsEachPlacedWidgetFromItsSavedProps() {
    place(1, 2)
    update(1, 2)
    // Each id is drawn separately from the same saved props.
    eventually { usageText(1) == "3 / 10" && usageText(2) == "3 / 10" }
    // The registry maps the source name usage back to this provider.
    assertEquals(component, WidgetRegistry.providerFor(app, "usage"))
  }

  @Test
  fun optionsChangeReachesTheSessionAndDeleteDropsIt() {
    place(3)
    val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) }
    send(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    // The min-width option is kept in the session for id 3, and the widget is redrawn.
    eventually { UsageWidget.sessions[3]?.options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) == 250 && usageText(3) == "3 / 10" }

    send(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3))
    // Deleting the id removes its session.
    eventually { UsageWidget.sessions[3] == null }
  }

  @Test
  fun clickOnTheWidgetRunsItsActionWhichSendsTheInteraction() {
    place(5)
    update(5)
    eventually { usageText(5) != null }
    // Set before the click, so the handler's reply is merged into the saved props.
    handlerResult = mapOf("used" to 4)
    shadowOf(AppWidgetManager.getInstance(app)).getViewFor(5)!!.findViewById<android.view.View>(R.id.widget_refresh)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // The click emits usage/refresh and redraws the widget as 4 / 10.
    eventually { events.contains("usage/refresh") && usageText(5) == "4 / 10" }
    assertEquals("refresh", handlerCalls.last()["target"])
    assertEquals("android", handlerCalls.last()["platform"])
    // The merge overwrites used only and keeps title and limit.
    assertEquals(mapOf("title" to "Plan", "used" to 4, "limit" to 10), WidgetRegistry.propsFor(app, "usage"))
  }

  @Test
  fun interactionWithNullResultKeepsPropsAndMissingTargetOrHandlerDropsIt() {
    // Carries only a source; without a target the interaction is dropped.
    val interaction = Intent("expo.modules.widgets.ACTION_WIDGET_INTERACTION").putExtra("expo.modules.widgets.extra.SOURCE", "usage")
    send(Intent(interaction))
    // A source with no registered handler is dropped as well, so neither send emits an event.
    send(Intent(interaction).putExtra("expo.modules.widgets.extra.SOURCE", "other").putExtra("expo.modules.widgets.extra.TARGET", "x"))
    assertTrue(events.isEmpty())
    // With target open the event goes out, and the null handlerResult keeps the props as saved.
    send(Intent(interaction).putExtra("expo.modules.widgets.extra.TARGET", "open"))
    assertEquals(listOf("usage/open"), events)
    assertEquals(mapOf("title" to "Plan", "used" to 3, "limit" to 10), WidgetRegistry.propsFor(app, "usage"))
  }

  @Test
  fun triggerWithoutKeyOrIdIsLoggedAndAnUnknownKeyIsLogged() {
    val trigger = Intent("ACTION_TRIGGER_LAMBDA")
    // A trigger with no key and one with a key but no widget id each log once under
    // GlanceAppWidget.
    SubscriptionUsageProvider().onReceive(app, trigger)
    SubscriptionUsageProvider().onReceive(app, Intent(trigger).putExtra("EXTRA_ACTION_KEY", "usage:9:refresh"))
    assertEquals(2, ShadowLog.getLogsForTag("GlanceAppWidget").size)
    // With both key and id present but an unknown key, the provider logs that key under
    // SubscriptionUsage.
    SubscriptionUsageProvider().onReceive(app, Intent(trigger).putExtra("EXTRA_ACTION_KEY", "nothing").putExtra("EXTRA_APPWIDGET_ID", 9))
    eventually { ShadowLog.getLogsForTag("SubscriptionUsage").any { it.msg.contains("nothing") } }
  }

  @Test
  fun localeChangeRefreshesTheBroadcastIdsOrElseEveryBoundWidget() {
    place(6, 7)
    // Ids in the broadcast limit the redraw to 6, so 7 stays undrawn.
    SubscriptionUsageProvider().onReceive(app, Intent(Intent.ACTION_LOCALE_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(6)))
    eventually { usageText(6) == "3 / 10" }
    assertNull(usageText(7))
    // A locale change without ids redraws every bound widget.
    app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
    eventually { usageText(7) == "3 / 10" }
  }

  @Test
  fun processStartRedrawsThePlacedWidgetsThroughTheWidgetsPackage() {
    place(8)
    update(8)
    eventually { usageText(8) == "3 / 10" }
    WidgetPropsStore.save(app, "__expo_widgets_usage_props", mapOf("used" to 9, "limit" to 10))
    // Running each cached lifecycle listener's onCreate, as process start does, redraws placed
    // widgets from the new props.
    for (listener in ListenerCache.listeners!!) listener.onCreate(app)
    eventually { usageText(8) == "9 / 10" }
  }

  @Test
  fun offTheMainThreadTheProviderWorksInlineAndOnItTheInlineRunnerDeclines() {
    place(10)
    // Off the main thread, onUpdate draws before returning, so the check after join needs no
    // waiting.
    val worker = Thread { SubscriptionUsageProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(10)) }
    worker.start()
    worker.join()
    assertEquals("3 / 10", usageText(10))
    // On the main thread the inline runner declines and returns false.
    assertFalse(InlineRunner.tryRun(app) { _, _ -> })
  }

  @Test
  fun actionParametersReadTheBundle() {
    val parameters = Bundle().apply { putString("plan", "pro"); putString("gone", null) }
    // The null entry is dropped, so only plan remains.
    val read = actionParametersFromBundle(Bundle().apply { putBundle("ActionCallbackBroadcastReceiver:parameters", parameters) })
    assertEquals(mapOf(ActionParameterKey("plan") to "pro"), read.values)
    // The CHECKED extra, kept outside the parameters bundle, appears under CheckedState.key.
    val checked = actionParametersFromBundle(Bundle().apply { putBundle("ActionCallbackBroadcastReceiver:parameters", Bundle()); putBoolean("android.widget.extra.CHECKED", true) })
    assertEquals(true, checked.values[CheckedState.key])
    val error = runCatching { actionParametersFromBundle(Bundle()) }.exceptionOrNull()
    assertEquals("The intent must contain a parameters bundle using extra: ActionCallbackBroadcastReceiver:parameters", error?.message)
  }
}
