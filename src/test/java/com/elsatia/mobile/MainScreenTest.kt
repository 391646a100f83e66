/*
 * Drives MainActivity and MainApplication through Robolectric to check the window setup,
 * orientation by smallest width, the launch-intent swap, back handling, start ordering and the
 * channel flag sets. launch builds and sets up the activity, optionally restoring from a saved
 * Bundle. atSdk fakes Build.VERSION.SDK_INT around one block. state is the saved-instance key and
 * extra is the intent extra; together they record that a launch intent was already consumed.
 */
package com.elsatia.mobile

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import unnamed.AppLifecycleListener
import unnamed.ChannelFeatureFlags
import unnamed.DisplayMetricsCache
import unnamed.ListenerCache

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
  /**
   * Bundle key under which the activity saves whether it replaced its launch intent; tests read it
   * back after saveInstanceState.
   */
  private val state = "com.elsatia.desktop.STATE_LAUNCH_INTENT_CONSUMED"
  /**
   * Extra carried by the replacement launcher intent once the original intent has been consumed.
   */
  private val extra = "com.elsatia.desktop.LAUNCH_INTENT_CONSUMED"

  /**
   * The Bundle variant of setup passes the Bundle to onCreate as restored state.
   */
  private fun launch(intent: Intent, saved: Bundle? = null) =
    Robolectric.buildActivity(MainActivity::class.java, intent).let { if (saved == null) it.setup() else it.setup(saved) }

  private fun <T> atSdk(sdk: Int, body: () -> T): T {
    // SDK_INT is a static final field, so it is set by reflection. The finally block writes 35
    // back, so even a failing body leaves later code at 35.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    try {
      return body()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun launchSetsUpTheScreenAroundTheBaseActivity() {
    val controller = launch(Intent(Intent.ACTION_MAIN))
    val activity = controller.get()
    // Runs work the activity posted during setup before the window and metrics are checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
    // The display metrics cache must report the same density as this activity's resources.
    assertEquals(activity.resources.displayMetrics.density, DisplayMetricsCache.currentScreen().density)
    assertFalse(activity.launchIntentConsumed)
    val saved = Bundle()
    controller.saveInstanceState(saved)
    // A plain MAIN launch is not consumed, so false is saved.
    assertFalse(saved.getBoolean(state))
  }

  @Test
  @Config(qualifiers = "sw600dp")
  fun orientationFollowsTheSmallestWidth() {
    val controller = launch(Intent(Intent.ACTION_MAIN))
    // At sw600dp any user orientation is allowed. After a configuration change to sw599dp the
    // activity locks to portrait, so the switch lies between 599 and 600.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, controller.get().requestedOrientation)
    RuntimeEnvironment.setQualifiers("sw599dp")
    controller.configurationChange()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().requestedOrientation)
  }

  @Test
  fun historyOrRestoredLaunchSwapsTheIntentExceptForLinksAndShares() {
    // A VIEW intent relaunched from history is swapped for a launcher MAIN intent that carries
    // extra set to true.
    val history = launch(Intent(Intent.ACTION_VIEW, Uri.parse("elsatia://chat")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get()
    assertTrue(history.launchIntentConsumed)
    assertEquals(Intent.ACTION_MAIN, history.intent.action)
    assertTrue(history.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
    assertTrue(history.intent.getBooleanExtra(extra, false))

    // A restore whose Bundle marks the intent as consumed swaps it even without the history flag,
    // and saving writes the mark again.
    val restored = launch(Intent(Intent.ACTION_VIEW), Bundle().apply { putBoolean(state, true) })
    assertEquals(Intent.ACTION_MAIN, restored.get().intent.action)
    val saved = Bundle()
    restored.saveInstanceState(saved)
    assertTrue(saved.getBoolean(state))

    // SEND intents and development-client links keep their original action despite the history
    // flag.
    val share = launch(Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get()
    assertEquals(Intent.ACTION_SEND, share.intent.action)
    assertFalse(share.launchIntentConsumed)
    val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("exp+app://expo-development-client/?url=x")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get()
    assertEquals(Intent.ACTION_VIEW, link.intent.action)
  }

  @Test
  fun backGoesThroughTheCallbackToTheDefaultBack() {
    val activity = launch(Intent(Intent.ACTION_MAIN)).get()
    @Suppress("DEPRECATION")
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertTrue(activity.backPressHandler.isEnabled())
  }

  @Test
  fun backOnApi30MovesTheTaskToBack() {
    // SDK_INT is 30 around both the launch and the back press.
    val activity = atSdk(30) { launch(Intent(Intent.ACTION_MAIN)).get() }
    @Suppress("DEPRECATION")
    atSdk(30) { activity.onBackPressed() }
    // At API 30, back moves the task to the back instead of finishing it.
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
    assertTrue(activity.backPressHandler.isEnabled())
  }

  @Test
  fun nativeLoadFailureEndsStartBeforeTheListenersAndTheListenerListIsBuiltOnce() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    var notified = 0
    val cached = ListenerCache.listeners
    // One counting listener replaces the cached list; the finally block restores the original list
    // for other tests.
    ListenerCache.listeners = listOf(object : AppLifecycleListener {
      override fun onCreate(application: Application) {
        notified++
      }
    })
    // A plain file where the lib-main directory would be makes onCreate throw IOException.
    val unpackDir = File(app.applicationInfo.dataDir, "lib-main")
    try {
      unpackDir.deleteRecursively()
      unpackDir.writeText("")
      try {
        app.onCreate()
        fail("IOException expected")
      } catch (expected: IOException) {
      }
      // The failure ends start before any listener is notified.
      assertEquals(0, notified)
      unpackDir.delete()
      // Once the file is gone, a second start succeeds. The configuration change must not notify
      // again, so the count is exactly one from the list set above.
      app.onCreate()
      app.onConfigurationChanged(app.resources.configuration)
      assertEquals(1, notified)
    } finally {
      ListenerCache.listeners = cached
    }
  }

  @Test
  fun preReleaseChannelsGetTheirOwnFlagSets() {
    // ChannelFeatureFlags(0) enables canary but not experimental features; ChannelFeatureFlags(1)
    // enables experimental ones.
    assertTrue(ChannelFeatureFlags(0).enableCanaryFeatures())
    assertFalse(ChannelFeatureFlags(0).enableExperimentalFeatures())
    assertTrue(ChannelFeatureFlags(1).enableExperimentalFeatures())
  }
}
