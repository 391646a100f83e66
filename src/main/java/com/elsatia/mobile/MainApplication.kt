/*
 * Sets up the process at start in a fixed order. It registers fonts, picks the release channel,
 * loads native libraries, applies the channel's feature flags, starts startup tasks and enables
 * edge-to-edge, then calls onCreate on each lifecycle listener. The listeners come from every
 * module package and are built once into ListenerCache, which later calls reuse. A failure to load
 * native libraries or an unknown channel ordinal ends onCreate early, so no later step runs.
 */
package com.elsatia.mobile

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import java.io.IOException
import java.util.ArrayList
import unnamed.AppLifecycleListener
import unnamed.BaseFeatureFlags
import unnamed.ChannelFeatureFlags
import unnamed.Failures
import unnamed.FontRegistry
import unnamed.LazyInitializer
import unnamed.ListenerCache
import unnamed.ModulePackages
import unnamed.ReleaseChannel
import unnamed.ReleaseConfig
import unnamed.StartupTasks

class MainApplication : Application(), ReactApplication
{
  override val reactHost: Lazy<ReactHost> = lazy(LazyInitializer(6, this));



  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig);
    // Loads and caches the lifecycle listeners; none of them is notified here.
    applicationLifecycleListeners();
  }

  override fun onCreate() {
    super.onCreate()

    FontRegistry.shared.addFont(this, "DMSans-Regular",      R.font.xml_dm_sans_regular);
    FontRegistry.shared.addFont(this, "DMSans-Medium",       R.font.xml_dm_sans_medium);
    FontRegistry.shared.addFont(this, "DMSans-Bold",         R.font.xml_dm_sans_bold);
    FontRegistry.shared.addFont(this, "MesloLGS-NF-Regular", R.font.xml_meslo_lgs_nf_regular);

    val releaseChannel =
      try {
        // The uppercased name "STABLE" is looked up. An IllegalArgumentException, thrown when no
        // constant has that name, falls back to ReleaseChannel.STABLE.
        ReleaseChannel.valueOf("stable".uppercase())
      }
      catch (e: IllegalArgumentException) {
        ReleaseChannel.STABLE
      }

    // Set before the when below, which reads it back to choose feature flags.
    ReleaseConfig.channel = releaseChannel

    try {
      // Must come before the feature flag override, which goes through native interop.
      SoLoader.init(this, OpenSourceMergedSoMapping)
    }
    catch (e: IOException)
    {
      Failures.rethrow(e)

      return
    }

    // Applies the feature flag set that belongs to the release channel.
    when (ReleaseConfig.channel.ordinal)
    {
      // Ordinal 0 gets BaseFeatureFlags, and 1 and 2 get ChannelFeatureFlags with argument 0 or 1.
      // Any other ordinal throws NoWhenBranchMatchedException before the startup tasks.
      0 -> ReactNativeFeatureFlagsCxxInterop.override(BaseFeatureFlags(0))
      1 -> ReactNativeFeatureFlagsCxxInterop.override(ChannelFeatureFlags(0))
      2 -> ReactNativeFeatureFlagsCxxInterop.override(ChannelFeatureFlags(1))

      else -> throw NoWhenBranchMatchedException()
    }

    StartupTasks.start()



    // Enables the edge-to-edge feature flag.
    setEdgeToEdgeFeatureFlagOn();



    // Listeners are notified last, after the flags, startup tasks and edge-to-edge flag are in
    // place.
    val listeners = applicationLifecycleListeners();

    for (listener in listeners) {
      listener.onCreate(this);
    }
  }

  private fun applicationLifecycleListeners(): Iterable<AppLifecycleListener> {
    // A non-null cache is returned as is, even when empty, so module packages are asked only on
    // the first call.
    var listeners = ListenerCache.listeners
    if (listeners == null) {
      val list = ArrayList<AppLifecycleListener>()
      for (modulePackage in ModulePackages.all()) {
        // Each package's listeners are appended in the order the packages are returned.
        list.addAll(modulePackage.createApplicationLifecycleListeners(this))
      }
      ListenerCache.listeners = list
      listeners = list
    }
    return listeners
  }
}
