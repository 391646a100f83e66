/*
 * Acts as the Expo module host for ClerkUserButtonModule's definition. It reads the name and
 * events, creates the native view, then drives child management, props and an async function
 * through the definition's callbacks rather than calling the view directly.
 */
package unnamed

import android.view.View
import expo.modules.clerk.ClerkUserButtonNativeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClerkUserButtonModuleTest {
  @Test
  fun theModuleHostDrivesTheViewThroughTheDefinition() {
    val context = RuntimeEnvironment.getApplication()
    val definition = ClerkUserButtonModule().definition()
    assertEquals("ClerkUserButtonView", definition.name)
    @Suppress("UNCHECKED_CAST")
    val viewDefinition = definition.view as expo.modules.kotlin.modules.ViewDefinition<ClerkUserButtonNativeView>
    assertEquals(listOf("onCustomPageEvent"), viewDefinition.events)

    val view = viewDefinition.createView(context)
    val group = viewDefinition.group!!
    val first = View(context)
    val second = View(context)
    // Both children go in at index 0, so second ends up first and first moves to index 1.
    group.addChildView!!(view, first, 0)
    group.addChildView!!(view, second, 0)
    assertEquals(2, group.getChildCount!!(view))
    assertSame(first, group.getChildViewAt!!(view, 1))
    // Removing by view and then by index empties the group.
    group.removeChildView!!(view, first)
    group.removeChildViewAt!!(view, 0)
    assertEquals(0, view.childCount)

    // customPages arrives as a JSON string and is stored as is; this single setProps counts one
    // update.
    viewDefinition.setProps(view, mapOf("customPages" to "[{\"label\":\"Billing\"}]"))
    assertEquals("[{\"label\":\"Billing\"}]", view.customPages)
    assertEquals(1, view.updateCount)

    // The function forwards both arguments, the label and null, to the view.
    viewDefinition.callAsync("navigateCustomPage", view, "Billing", null)
    assertEquals(Pair("Billing", null), view.navigation)
  }
}
