/*
 * Stand-in for the React Native host's React activity and the back dispatcher it brings, parts of
 * the React Native runtime that can't run here. On create it reads the React host from its
 * application and shows an empty root view for the React screen, logging "CONTENT_APPEARED" once
 * that view is first laid out. Back presses go to the last enabled callback added through
 * backDispatcher(), or else to the React screen's back handling, which with no screen to take them
 * runs invokeDefaultBack(). That default back goes through the callbacks again, and past them to
 * the platform's back.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactMarker

abstract class BackCallback(private var enabled: Boolean) {
  fun isEnabled(): Boolean = enabled

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  abstract fun handleOnBackPressed()
}

class BackDispatcher {
  private val callbacks = ArrayList<BackCallback>()

  /** The owner is the activity that holds this dispatcher, so callbacks live as long as it. */
  fun addCallback(owner: Activity, callback: BackCallback) {
    callbacks.add(callback)
  }

  fun onBackPressed(fallback: () -> Unit) {
    val callback = callbacks.lastOrNull { it.isEnabled() }
    if (callback != null) callback.handleOnBackPressed() else fallback()
  }
}

open class BaseReactActivity : Activity() {
  private val dispatcher = BackDispatcher()
  var reactHost: ReactHost? = null
    private set
  var reactRootView: FrameLayout? = null
    private set

  fun backDispatcher(): BackDispatcher = dispatcher

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactHost = (application as ReactApplication).reactHost.value
    val root = FrameLayout(this)
    root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        ReactMarker.logMarker("CONTENT_APPEARED", null)
      }
    })
    reactRootView = root
    setContentView(root)
  }

  @Deprecated("Back presses go through the back dispatcher")
  override fun onBackPressed() {
    dispatcher.onBackPressed { onReactBackPressed() }
  }

  /** The React screen's back handling: with no screen to take the press, the default back runs. */
  fun onReactBackPressed() {
    invokeDefaultBack()
  }

  open fun invokeDefaultBack() {
    dispatcher.onBackPressed { super.onBackPressed() }
  }
}
