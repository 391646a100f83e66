/*
 * Checks what the application's start leaves in global state under Robolectric, then launches
 * MainActivity on top of it. The first block reads process-wide registries: fonts, release
 * channel, the feature-flag provider, loaded native libraries, the edge-to-edge flag and the
 * listener cache. It asserts each of their values. The second block sets up the activity and
 * checks that it uses the React host the application holds, which start itself must not build.
 */
package com.elsatia.mobile

import android.content.pm.ActivityInfo
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.BaseFeatureFlags
import unnamed.FontRegistry
import unnamed.ListenerCache
import unnamed.ReleaseChannel
import unnamed.ReleaseConfig
import unnamed.StartupMarkers

/** Starts the app as Android does, in Robolectric, and prints what came of it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsAndShowsTheMainScreen() {
    // Robolectric runs the application's onCreate before the test body, so every value read below
    // is the result of that start.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val flags = ReactNativeFeatureFlagsCxxInterop.provider
    println("fonts registered: ${FontRegistry.shared.fonts.keys}")
    println("release channel: ${ReleaseConfig.channel}; flags handed to the host: ${flags?.javaClass?.simpleName}")
    println("native libraries: ${SoLoader.loadedLibraries}; edge to edge: $isEdgeToEdgeFeatureFlagOn")
    println("lifecycle listeners notified: ${ListenerCache.listeners?.size}; React host built at start: ${app.reactHost.isInitialized()}")
    // The list comparison checks order as well as content, so the fonts must be registered in
    // exactly this order.
    assertEquals(listOf("DMSans-Regular", "DMSans-Medium", "DMSans-Bold", "MesloLGS-NF-Regular"), FontRegistry.shared.fonts.keys.toList())
    assertEquals(ReleaseChannel.STABLE, ReleaseConfig.channel)
    assertTrue(flags is BaseFeatureFlags)
    // Only these two libraries may be loaded, and in this order.
    assertEquals(listOf("reactnative", "appmodules"), SoLoader.loadedLibraries)
    assertTrue(isEdgeToEdgeFeatureFlagOn)
    assertEquals(1, ListenerCache.listeners?.size)
    // Start must leave the lazy React host unbuilt; it is built when the activity needs it.
    assertFalse(app.reactHost.isInitialized())

    // setup() runs create, start and resume, which is where the host gets built and content
    // appears.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("orientation: ${activity.requestedOrientation}; back callback enabled: ${activity.backPressHandler.isEnabled()}")
    println("startup markers: ${StartupMarkers.markers}; React host: ${activity.reactHost}")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    // The activity holds the same instance that the application's lazy value produced, so only one
    // host exists.
    assertSame(app.reactHost.value, activity.reactHost)
    assertTrue(StartupMarkers.markers.contains("CONTENT_APPEARED"))
  }
}
