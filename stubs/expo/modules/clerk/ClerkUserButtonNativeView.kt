/*
 * Stand-in for the sign-in SDK's native user-button view, which can't run here: a plain ViewGroup
 * that keeps its custom pages, the last page it was asked to navigate to and how often it was
 * refreshed.
 */
package expo.modules.clerk

import android.content.Context
import android.widget.FrameLayout

class ClerkUserButtonNativeView(context: Context) : FrameLayout(context) {
  var customPages: String? = null
  var navigation: Pair<String, String?>? = null
    private set
  var updateCount: Int = 0
    private set

  fun navigateCustomPage(label: String, url: String?) {
    navigation = Pair(label, url)
  }

  fun updateView() {
    updateCount++
    requestLayout()
  }
}
