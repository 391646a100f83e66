/*
 * What MainApplication calls at process start: the font registry, the release channel and its
 * feature flag sets, the startup tasks, the lifecycle listeners of the app's module packages and
 * the lazily built React host.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import com.facebook.react.ReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.facebook.soloader.SoLoader
import kotlinx.coroutines.launch

/** Keeps the typeface of each font resource under its family name. */
class FontRegistry {
  val fonts: MutableMap<String, Typeface> = LinkedHashMap()

  fun addFont(context: Context, name: String, resId: Int) {
    fonts[name] = context.resources.getFont(resId)
  }

  companion object {
    val shared = FontRegistry()
  }
}

enum class ReleaseChannel { STABLE, CANARY, EXPERIMENTAL }

object ReleaseConfig {
  lateinit var channel: ReleaseChannel
}

object Failures {
  fun rethrow(e: Throwable): Nothing = throw e
}

/** The stable channel's flags: the new architecture with nothing pre-release. */
open class BaseFeatureFlags(kind: Int) : ReactNativeFeatureFlagsProvider {
  override fun enableBridgelessArchitecture() = true
  override fun enableFabricRenderer() = true
  override fun useTurboModules() = true
  override fun enableCanaryFeatures() = false
  override fun enableExperimentalFeatures() = false
}

/** The pre-release channels' flags: 0 adds the canary features, 1 the experimental ones too. */
class ChannelFeatureFlags(private val level: Int) : BaseFeatureFlags(0) {
  override fun enableCanaryFeatures() = true
  override fun enableExperimentalFeatures() = level == 1
}

object StartupTasks {
  /** Loads the new architecture's entry point and the app's own native modules. */
  fun start() {
    SoLoader.loadLibrary("react_newarchdefaults")
    SoLoader.loadLibrary("appmodules")
  }
}

interface AppLifecycleListener {
  fun onCreate(application: Application)
}

object ListenerCache {
  var listeners: List<AppLifecycleListener>? = null
}

interface ModulePackage {
  fun createApplicationLifecycleListeners(context: Context): List<AppLifecycleListener>
}

/** The widgets package: when the process starts, the placed usage widgets are drawn again from their saved props. */
class WidgetsPackage : ModulePackage {
  override fun createApplicationLifecycleListeners(context: Context): List<AppLifecycleListener> =
    listOf(object : AppLifecycleListener {
      override fun onCreate(application: Application) {
        WidgetBackground.scope.launch(block = SourceJob(application, UsageWidget.SOURCE, null, 4))
      }
    })
}

object ModulePackages {
  fun all(): List<ModulePackage> = listOf(WidgetsPackage())
}

/** Builds the React host for the application. */
class LazyInitializer(kind: Int, private val application: Application) : () -> ReactHost {
  override fun invoke() = ReactHost(application.applicationContext)
}
