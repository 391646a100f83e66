package unnamed

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, failing after ten seconds. */
fun eventually(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10000
  while (!condition()) {
    assertTrue("timed out", System.currentTimeMillis() < end)
    Thread.sleep(5)
    shadowOf(Looper.getMainLooper()).idle()
  }
}
