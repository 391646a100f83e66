/*
 * Registers the ClerkUserButtonView native view with Expo, forwarding child management straight to
 * the Android ViewGroup methods of ClerkUserButtonNativeView and exposing one event, one string
 * prop and one async navigation call.
 */
package unnamed

import android.view.View
import expo.modules.clerk.ClerkUserButtonNativeView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ClerkUserButtonModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ClerkUserButtonView")

    View(ClerkUserButtonNativeView::class) {
      Events(
        "onCustomPageEvent"
      )

      GroupView<ClerkUserButtonNativeView> {
        AddChildView { parent, child: View, index ->
          parent.addView(child, index)
        }
        GetChildCount { parent ->
          parent.childCount
        }
        GetChildViewAt { parent, index ->
          parent.getChildAt(index)
        }
        RemoveChildView { parent, child: View ->
          parent.removeView(child)
        }
        RemoveChildViewAt { parent, index ->
          parent.removeViewAt(index)
        }
      }

      // Only stores the string, and the view is refreshed once props settle.
      Prop("customPages") { view: ClerkUserButtonNativeView, customPages: String ->
        view.customPages = customPages
      }

      AsyncFunction("navigateCustomPage") { view: ClerkUserButtonNativeView, label: String, url: String? ->
        view.navigateCustomPage(label, url)
      }

      // Runs after each batch of prop updates, so updateView sees all the new values together.
      OnViewDidUpdateProps { view: ClerkUserButtonNativeView ->
        view.updateView()
      }
    }
  }
}
