/*
 * Hosts the React screen and adjusts its launch intent, orientation, back handling and display
 * metrics around the base activity. In onCreate it picks an orientation, may swap an already
 * handled launch intent for a plain launcher intent, and installs the screen setup and pre-draw
 * listeners. Only after that does it call the base onCreate. A consumed flag survives recreation
 * through onSaveInstanceState and is read back on the next onCreate. Configuration changes and
 * setContentView both refresh the cached display metrics.
 */
package com.elsatia.mobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import com.facebook.react.bridge.ReactMarker
import unnamed.ActivityScreenSetup
import unnamed.ActivityScreenSetupV31
import unnamed.BackPressCallback
import unnamed.BaseReactActivity
import unnamed.ContentAppearedCondition
import unnamed.ContentPreDrawListener
import unnamed.DecorPreDrawListener
import unnamed.DisplayMetricsCache
import unnamed.StartupMarkers

class MainActivity : BaseReactActivity()
{
  /**
   * Set when onCreate replaces the launch intent, and saved so that a recreated activity knows the
   * original intent was already handled.
   */
  var launchIntentConsumed: Boolean = false;

  /**
   * Registered with the back dispatcher only on the API levels checked in onCreate;
   * invokeDefaultBack turns it off while it runs.
   */
  val backPressHandler = BackPressCallback(this, 0);



  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    updateDisplayMetrics()
    // A smallest width of 600dp or more, such as 800 on a tablet, allows any user orientation; a
    // phone at 411 is locked to portrait.
    requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600) ActivityInfo.SCREEN_ORIENTATION_FULL_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  }

  override fun invokeDefaultBack() {
    // Disabling the callback keeps it out of the default back dispatch, and the finally block
    // turns it back on even if that dispatch throws.
    backPressHandler.setEnabled(false);
    try {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        // On API 30 and below the task moves to the background instead of finishing.
        // moveTaskToBack(false) returns false when this activity is not the task root, and the
        // default back then runs.
        if (!moveTaskToBack(false)) {
          super.invokeDefaultBack();
        }
      } else {
        super.invokeDefaultBack();
      }
    }
    finally {
      backPressHandler.setEnabled(true);
    }
  }

  override fun onCreate(savedInstanceState: Bundle?)
  {
    // The same 600dp rule is applied before the base onCreate runs.
    requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600) ActivityInfo.SCREEN_ORIENTATION_FULL_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    intent?.let { launchIntent ->
      val isHistoryLaunch = (launchIntent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
      val isRestoredLaunch = savedInstanceState?.getBoolean(STATE_LAUNCH_INTENT_CONSUMED, false) == true;

      // A launch from recents, or a restore after the flag was saved, means the original intent
      // was already handled.
      if (isHistoryLaunch || isRestoredLaunch) {
        // Dev-client links and share intents are left as they are, so later readers still see
        // them.
        val isNonLauncherIntent =
          launchIntent.data?.host == "expo-development-client" ||
            launchIntent.action == Intent.ACTION_SEND ||
            launchIntent.action == Intent.ACTION_SEND_MULTIPLE;

        if (!isNonLauncherIntent) {
          launchIntentConsumed = true;
          // The replacement carries the consumed extra, so readers of the intent see a plain
          // launch and onSaveInstanceState still finds the flag on the intent.
          setIntent(
            Intent(Intent.ACTION_MAIN)
              .addCategory(Intent.CATEGORY_LAUNCHER)
              .putExtra(EXTRA_LAUNCH_INTENT_CONSUMED, true)
          );
        }
      }
    }

    // API 31 (S) and above get the V31 setup. It is installed and given its condition before the
    // base onCreate runs.
    val screenSetup = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  ActivityScreenSetupV31(this) else ActivityScreenSetup(this);
    screenSetup.install();



    // Registered before the base onCreate, so markers logged during its startup reach the
    // listener.
    ReactMarker.addListener(StartupMarkers.listener);


    val rootView = findViewById<View>(android.R.id.content);

    rootView.getViewTreeObserver().addOnPreDrawListener(ContentPreDrawListener(5, rootView))

    screenSetup.setCondition(ContentAppearedCondition(11));
  	// The base receives null instead of the saved bundle; the saved bundle is read above only for
  	// the consumed flag.
  	super.onCreate(null);

    // The back callback is added only from API 33 up to, but not including, BAKLAVA.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
      backDispatcher().addCallback(this, backPressHandler)
    }
  }

  override fun setContentView(view: View?) {
    super.setContentView(view)
    updateDisplayMetrics()

    // A new decor pre-draw listener is added on every setContentView call.
    this.window.decorView.viewTreeObserver.addOnPreDrawListener(DecorPreDrawListener(0, this))
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Saves true if this instance consumed the intent or the current intent carries the consumed
    // extra, so the flag is kept across repeated recreations.
    super.onSaveInstanceState(outState)
    outState.putBoolean(
      STATE_LAUNCH_INTENT_CONSUMED,
      launchIntentConsumed || intent?.getBooleanExtra(EXTRA_LAUNCH_INTENT_CONSUMED, false) == true
    )
  }


  /**
   * Called from onConfigurationChanged and setContentView. It initializes the cache first, then
   * stores a new object whose density and densityDpi come from this activity's resources and whose
   * other fields come from currentScreen().
   */
  fun updateDisplayMetrics() {
    DisplayMetricsCache.ensureInitialized(this)
    // Copies the cached screen metrics instead of mutating them
    // and replaces only the density fields.
    val displayMetrics = resources.displayMetrics
    val fixedDisplayMetrics = DisplayMetrics()
    fixedDisplayMetrics.setTo(DisplayMetricsCache.currentScreen())
    fixedDisplayMetrics.density = displayMetrics.density
    fixedDisplayMetrics.densityDpi = displayMetrics.densityDpi
    DisplayMetricsCache.screenMetrics = fixedDisplayMetrics
  }



  companion object
  {
    // Bundle key that holds the consumed flag across recreation.
    private const val STATE_LAUNCH_INTENT_CONSUMED = "com.elsatia.desktop.STATE_LAUNCH_INTENT_CONSUMED"
    // Intent extra that marks a replacement launcher intent.
    private const val EXTRA_LAUNCH_INTENT_CONSUMED = "com.elsatia.desktop.LAUNCH_INTENT_CONSUMED"
  }
}
