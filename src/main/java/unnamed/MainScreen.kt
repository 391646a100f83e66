/*
 * What MainActivity calls around the host's React activity: its back callback, the launch screen
 * setup that holds the first frame, the pre-draw listeners, the display metrics cache and the
 * startup marker record.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import java.util.concurrent.CopyOnWriteArrayList

/** An enabled back callback that hands the press to the activity's React back handling. */
class BackPressCallback(private val activity: BaseReactActivity, kind: Int) : BackCallback(true) {
  override fun handleOnBackPressed() {
    activity.onReactBackPressed()
  }
}

fun interface KeepOnScreenCondition {
  fun shouldKeepOnScreen(): Boolean
}

/**
 * The launch screen below API 31: the window shows the launch background until the first frame
 * that the condition lets through.
 */
open class ActivityScreenSetup(val activity: Activity) {
  open fun install() {
    activity.window.setBackgroundDrawableResource(com.elsatia.mobile.R.color.launch_background)
  }

  /** Holds every frame of the content view while the condition says so. */
  fun setCondition(condition: KeepOnScreenCondition) {
    val content = activity.findViewById<View>(android.R.id.content)
    content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        if (condition.shouldKeepOnScreen()) {
          return false
        }
        content.viewTreeObserver.removeOnPreDrawListener(this)
        return true
      }
    })
  }
}

/** From API 31 the platform draws the launch screen; it is removed at once when the first frame is let through. */
class ActivityScreenSetupV31(activity: Activity) : ActivityScreenSetup(activity) {
  override fun install() {
    activity.splashScreen.setOnExitAnimationListener { view -> view.remove() }
  }
}

/** Keeps the launch screen until the React screen's content has appeared. */
class ContentAppearedCondition(kind: Int) : KeepOnScreenCondition {
  override fun shouldKeepOnScreen() = "CONTENT_APPEARED" !in StartupMarkers.markers
}

/** Records the content view's first pre-draw as the marker "CONTENT_PRE_DRAW", then removes itself. */
class ContentPreDrawListener(kind: Int, private val view: View) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    view.viewTreeObserver.removeOnPreDrawListener(this)
    StartupMarkers.listener.logMarker("CONTENT_PRE_DRAW", null)
    return true
  }
}

/**
 * Before the decor view's next frame, lays the window out edge to edge when the host's edge-to-edge
 * flag is on, then removes itself.
 */
class DecorPreDrawListener(kind: Int, private val activity: Activity) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    val window = activity.window
    window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
    if (isEdgeToEdgeFeatureFlagOn) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
      } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      }
      @Suppress("DEPRECATION")
      window.statusBarColor = Color.TRANSPARENT
      @Suppress("DEPRECATION")
      window.navigationBarColor = Color.TRANSPARENT
    }
    return true
  }
}

/** The screen's display metrics, read once from the display and then kept up to date by the activity. */
object DisplayMetricsCache {
  var screenMetrics: DisplayMetrics? = null

  fun ensureInitialized(context: Context) {
    if (screenMetrics != null) {
      return
    }
    val metrics = DisplayMetrics()
    metrics.setTo(context.resources.displayMetrics)
    @Suppress("DEPRECATION")
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
    screenMetrics = metrics
  }

  fun currentScreen(): DisplayMetrics = checkNotNull(screenMetrics) { "DisplayMetricsCache is not initialized" }
}

/** Records, in order, the startup markers that the host logs. */
object StartupMarkers {
  val markers: MutableList<String> = CopyOnWriteArrayList()
  val listener = ReactMarker.MarkerListener { name, _ -> markers.add(name) }
}
