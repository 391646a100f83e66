/*
 * Tests PdfView and its helpers on PDFBox-generated files through the Pdfium bridge. pdf writes a
 * temporary PDF whose pages have a red left half. open creates a view through PdfViewManager, sets
 * path, password and optional setup, and commits with onAfterUpdateTransaction. It then lays the
 * view out at 400 x 600 and waits until a handle and layout exist or a new error arrives. Events
 * are kept as JSONObjects, and pageEvents reduces them to page/pageCount pairs. Other tests cover
 * PageLayout math, paging, zoom, scrolling, memory trimming, the render queue and stale renders.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.util.SizeF
import android.view.MotionEvent
import android.view.ViewGroup
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.wonday.pdf.viewer.PdfiumBridge

@RunWith(RobolectricTestRunner::class)
class PdfViewTest {
  private lateinit var activity: Activity
  private val manager = PdfViewManager()
  private val events = CopyOnWriteArrayList<JSONObject>()

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  /** The host's part: a PDF whose pages (width x height points) have their left half filled red, with a password when given. */
  private fun pdf(vararg sizes: Pair<Float, Float>, password: String? = null): String {
    // Written to the activity's cache dir so the view can open it by path.
    val file = File.createTempFile("doc", ".pdf", activity.cacheDir)
    PDDocument().use { document ->
      for ((width, height) in sizes) {
        val page = PDPage(PDRectangle(width, height))
        document.addPage(page)
        PDPageContentStream(document, page).use {
          it.setNonStrokingColor(java.awt.Color.RED)
          // Covers x from 0 to half the width at full height, so the red half is the left one.
          it.addRect(0F, 0F, width / 2, height)
          it.fill()
        }
      }
      // The given string is the user password; the owner password is fixed and the permissions are
      // defaults.
      password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
      document.save(file)
    }
    return file.path
  }

  private fun errors() = events.count { it.getString("type") == "error" }

  private fun open(path: String, password: String? = null, setUp: PdfView.() -> Unit = {}): PdfView {
    // Counting errors first means an error left by an earlier view cannot end this wait.
    val errorsBefore = errors()
    val view = manager.createView(activity)
    view.setOnEvent { event: Any? -> events.add(event as JSONObject) }
    view.setPath(path)
    view.setPassword(password)
    view.setUp()
    // Commits the props just set; the tests call it again after each later setter.
    manager.onAfterUpdateTransaction(view)
    // The 400 x 600 size that the numbers in the tests depend on.
    activity.setContentView(view, ViewGroup.LayoutParams(400, 600))
    // && binds tighter than ||, so the wait ends when the document is loaded or when a new error
    // appears.
    eventually { view.documentHandle != 0L && view.layout != null || errors() > errorsBefore }
    return view
  }

  private fun pageEvents() = events.filter { it.getString("type") == "pageChange" }.map { it.getInt("page") to it.getInt("pageCount") }

  private fun draw(view: PdfView) = view.draw(Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)))

  private fun touch(view: PdfView, action: Int, y: Float, time: Long) =
    view.onTouchEvent(MotionEvent.obtain(0, time, action, 200F, y, 0))

  @Test
  fun opensAPdfReportsItsFirstPageAndDrawsIt() {
    val view = open(pdf(200F to 400F, 200F to 400F, 200F to 400F))
    eventually { pageEvents().isNotEmpty() }
    // Exactly one page change: page 0 of 3.
    assertEquals(listOf(0 to 3), pageEvents())
    draw(view)
    eventually { view.bitmapCache.entries["b:0"] != null }
    val page = view.bitmapCache.entries["b:0"]!!
    // A 200-point-wide page fitted to 400 px renders 400 wide. Pixel x 100 falls in the red half
    // and 300 in the white half.
    assertEquals(400, page.width)
    assertEquals(Color.RED, page.getPixel(100, 400))
    assertEquals(Color.WHITE, page.getPixel(300, 400))
    // After zooming to 2, drawing requests a separate 512-wide bitmap under a key starting with
    // t:.
    view.zoomAtPoint(2F, 0F, 0F)
    draw(view)
    eventually { view.bitmapCache.entries["t:0:3:0:0"]?.width == 512 }
  }

  @Test
  fun aWrongPasswordOrMissingFileLeavesTheViewEmptyAndTellsTheListener() {
    val protectedPdf = pdf(100F to 100F, password = "secret")
    // A wrong password and a missing file both leave handle 0 and no layout, with one error event
    // each.
    assertEquals(2, listOf(open(protectedPdf, "wrong"), open("/missing.pdf")).count { it.documentHandle == 0L && it.layout == null })
    assertEquals(2, errors())
    assertTrue(open(protectedPdf, "secret").documentHandle != 0L)
  }

  @Test
  fun aStaleLoadIsDroppedAndTheOldDocumentClosedThroughTheQueue() {
    val view = open(pdf(100F to 100F))
    val first = view.documentHandle
    // Two path changes in a row; only the last load, the one with three pages, may take effect.
    view.setPath(pdf(100F to 100F, 100F to 100F))
    manager.onAfterUpdateTransaction(view)
    view.setPath(pdf(100F to 100F, 100F to 100F, 100F to 100F))
    manager.onAfterUpdateTransaction(view)
    eventually { view.pages.size == 3 }
    // The old document is closed through the render queue, so the test waits for the queue to
    // drain.
    eventually { view.renderExecutor.pendingTasks.isEmpty() }
    Thread.sleep(50)
    // The first handle no longer answers, and neither does the handle just below the current one.
    assertTrue(runCatching { PdfiumBridge.nativeGetPageCount(first) }.isFailure)
    assertEquals(3, PdfiumBridge.nativeGetPageCount(view.documentHandle))
    assertTrue(runCatching { PdfiumBridge.nativeGetPageCount(view.documentHandle - 1) }.isFailure)
  }

  @Test
  fun pagesArePlacedByFitPolicyAndMode() {
    val pages = listOf(SizeF(200F, 400F), SizeF(100F, 100F))
    fun rects(layout: PageLayout) = layout.pageRects.map { listOf(it.left, it.top, it.width, it.height) }
    // Width fit: page 0 at scale 2 is 400 x 800, page 1 at scale 4 is 400 x 400 and starts at 800
    // + 10. The total is 800 + 10 + 400 = 1210.
    val width = PageLayout(pages, 400, 600, FitPolicy.WIDTH, 10F, false, false)
    assertEquals(listOf(listOf(0F, 0F, 400F, 800F), listOf(0F, 810F, 400F, 400F)), rects(width))
    assertEquals(1210F, width.contentLength)
    assertEquals(listOf(2F, 4F), width.pageScales.toList())
    // Height fit makes each page 600 tall. Page 0 is 300 wide and centred at (400 - 300) / 2 =
    // 150; page 1 is 600 wide and starts at 0.
    assertEquals(listOf(listOf(150F, 0F, 300F, 600F), listOf(0F, 610F, 600F, 600F)), rects(PageLayout(pages, 400, 600, FitPolicy.HEIGHT, 10F, false, false)))
    // Page fit takes the smaller scale: page 0 is limited by height to 300 x 600 and centred at
    // 50, and page 1 is limited by width to 400 x 400.
    assertEquals(listOf(listOf(50F, 0F, 300F, 600F), listOf(0F, 610F, 400F, 400F)), rects(PageLayout(pages, 400, 600, FitPolicy.PAGE, 10F, false, false)))
    // Horizontal places page 1 at 400 + 10 and centres it on the tallest page: (800 - 400) / 2 =
    // 200.
    val horizontal = PageLayout(pages, 400, 600, FitPolicy.WIDTH, 10F, true, false)
    assertEquals(listOf(listOf(0F, 0F, 400F, 800F), listOf(410F, 200F, 400F, 400F)), rects(horizontal))
    val rightToLeft = PageLayout(pages, 400, 600, FitPolicy.WIDTH, 10F, true, true)
    // Right to left mirrors the order: page 0 at 410, page 1 at 0.
    assertEquals(listOf(410F, 0F), rightToLeft.pageRects.map { it.left })
    // The offset is divided by the scale: 820 / 2 = 410 is page 0's left edge, and 1620 / 2 = 810
    // is page 1's top.
    assertEquals(1, rightToLeft.pageIndexAt(0F, 1F))
    assertEquals(0, rightToLeft.pageIndexAt(820F, 2F))
    assertEquals(1, width.pageIndexAt(1620F, 2F))
    // The range 700 to 900 overlaps page 0 (0 to 800) and page 1 (810 to 1210).
    val range = width.visibleRange(700F, 900F)
    assertEquals(0 to 1, range.start to range.end)
  }

  @Test
  fun goToPageClampsAndSinglePageShowsOnlyTheInitialPage() {
    val path = pdf(*Array(10) { 200F to 400F })
    val view = open(path)
    // Page 12 of 10 is clamped to the last index, 9.
    view.goToPage(12, false)
    assertEquals(9 to 10, pageEvents().last())
    view.goToPage(1, false)
    for (horizontal in listOf(true, false)) {
      // Switching direction lays the pages out again and reports the current page 1.
      view.setHorizontal(horizontal)
      manager.onAfterUpdateTransaction(view)
      assertEquals(1 to 10, pageEvents().last())
      val target = view.layout!!.offsetForPage(view.scale, 3).toInt()
      val (x, y) = view.offsetX.toInt() to view.offsetY.toInt()
      view.goToPage(3, true)
      // An animated goToPage sets the scroller's final position only along the scrolling axis and
      // keeps the other offset.
      assertEquals(if (horizontal) target to y else x to target, view.scroller.finalX to view.scroller.finalY)
      // Stops the animation so the next direction starts from rest.
      view.stopAnimations()
    }
    // Single-page mode lays out only initial page 4 and reports 4 of 10.
    val single = open(path) { setSinglePage(true); setInitialPage(4) }
    assertEquals(1, single.layout!!.pageRects.size)
    assertEquals(4 to 10, pageEvents().last())
    // Negative spacing is stored as 0.
    single.setSpacing(-3)
    assertEquals(0, single.pageSpacing)
  }

  @Test
  fun pagingSnapsByVelocityOrHalfTheViewport() {
    // Fitted to 400 px, each 200 x 300 page is 600 tall, and page 1 starts at 608.
    val view = open(pdf(*Array(4) { 200F to 300F })) { setEnablePaging(true) }
    view.offsetY = 100F
    // A velocity of 401 times density snaps forward from offset 100 to page 1.
    assertTrue(view.snapToPage(view.density * 401F))
    assertEquals(608, view.scroller.finalY)
    view.stopAnimations()
    // With no velocity, half of the 600 viewport decides: 301 moves on to 608, and 299 snaps back
    // to 0.
    view.offsetY = 301F
    view.snapToPage(0F)
    assertEquals(608, view.scroller.finalY)
    view.stopAnimations()
    view.offsetY = 299F
    view.snapToPage(0F)
    assertEquals(0, view.scroller.finalY)
    view.stopAnimations()
    // Once zoomed in, snapping is refused and returns false.
    view.scale = 2F
    assertFalse(view.snapToPage(10000F))
  }

  @Test
  fun zoomKeepsTheFocusPointAndIsReportedWhenMotionSettles() {
    val view = open(pdf(200F to 400F, 200F to 400F))
    // From offset 0, zooming to 2 about (200, 300) gives offset (0 + 200) * 2 - 200 = 200, and
    // likewise 300 for y, so the focus point stays put.
    view.zoomAtPoint(2F, 200F, 300F)
    assertEquals(2F, view.scale)
    assertEquals(200F, view.offsetX)
    assertEquals(300F, view.offsetY)
    // The scale is capped at 4.
    view.zoomAtPoint(9F, 0F, 0F)
    assertEquals(4F, view.scale)

    val time = SystemClock.uptimeMillis()
    // Two taps 60 ms apart form a double tap, which animates the zoom from 4 back to 1.
    touch(view, MotionEvent.ACTION_DOWN, 300F, time)
    touch(view, MotionEvent.ACTION_UP, 300F, time + 10)
    touch(view, MotionEvent.ACTION_DOWN, 300F, time + 60)
    touch(view, MotionEvent.ACTION_UP, 300F, time + 70)
    assertTrue(view.zoomAnimator != null)
    // After 500 ms of looper time the animator has finished and been cleared, and the scaleChange
    // reports 1.
    ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
    assertNull(view.zoomAnimator)
    assertEquals(1F, view.scale)
    assertEquals(1.0, events.last { it.getString("type") == "scaleChange" }.getDouble("scale"), 0.0)
  }

  @Test
  fun scrollMovesTheOffsetWithinBounds() {
    val view = open(pdf(200F to 400F, 200F to 400F))
    val time = SystemClock.uptimeMillis()
    touch(view, MotionEvent.ACTION_DOWN, 500F, time)
    touch(view, MotionEvent.ACTION_MOVE, 300F, time + 100)
    // Dragging upward moves the offset forward by more than 300.
    touch(view, MotionEvent.ACTION_MOVE, 100F, time + 2000)
    touch(view, MotionEvent.ACTION_UP, 100F, time + 3000)
    assertTrue(view.offsetY > 300F)
    view.offsetY = 5000F
    // With the content 800 + 8 + 800 = 1608 long and a 600 viewport, the maximum offset is 1008.
    view.clampOffsets()
    assertEquals(1008F, view.offsetY)
    // A positive y fling from 1008 scrolls back toward the start, so the scroller aims at 0.
    GestureListener(4, view).onFling(null, MotionEvent.obtain(0, time, MotionEvent.ACTION_UP, 0F, 0F, 0), 0F, 5000F)
    assertTrue(view.scrolling)
    assertEquals(0, view.scroller.finalY)
  }

  @Test
  fun memoryTrimsByLevelAndOnlyWhileAttached() {
    val view = open(pdf(200F to 400F))
    val cache = view.bitmapCache
    // Four 1024 x 1024 ARGB bitmaps give the trims something to drop.
    fun fill() = repeat(4) { cache.put("t:$it", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)) }
    fill()
    val full = cache.size
    // Level 5 does not trim, level 40 shrinks the cache to at most half its maxSize, and level 80
    // clears it.
    view.trimCache(5)
    assertEquals(full, cache.size)
    RuntimeEnvironment.getApplication().onTrimMemory(40)
    assertTrue(cache.size in 1..cache.maxSize / 2)
    RuntimeEnvironment.getApplication().onTrimMemory(80)
    assertTrue(cache.entries.isEmpty())
    // Replacing the content detaches the view, after which application trims no longer reach its
    // cache.
    activity.setContentView(android.view.View(activity))
    fill()
    RuntimeEnvironment.getApplication().onTrimMemory(80)
    assertEquals(4, cache.entries.size)
  }

  @Test
  fun theQueueRunsLowestPriorityFirstAndDrawingPrunesUnwantedKeys() {
    val view = open(pdf(200F to 400F))
    val executor = view.renderExecutor
    val gate = CountDownLatch(1)
    val order = CopyOnWriteArrayList<String>()
    // A blocking task holds the worker so the later submissions queue up behind it.
    executor.submit(0, Runnable { gate.await() }, "!gate")
    // Gives the worker time to take the gate before the rest are queued.
    Thread.sleep(50)
    executor.submit(5, Runnable { order.add("five") }, "t:9:1:0:0")
    executor.submit(1, Runnable { order.add("one") }, "!one")
    executor.submit(3, Runnable { order.add("three") }, "!three")
    // The same key !three replaces the priority-3 task, so three never runs.
    executor.submit(2, Runnable { order.add("two") }, "!three")
    // Drawing drops pending keys it no longer wants and queues b:0; the keys starting with ! stay
    // queued.
    draw(view)
    assertFalse(executor.pendingTasks.containsKey("t:9:1:0:0"))
    assertTrue(executor.pendingTasks.containsKey("b:0"))
    gate.countDown()
    eventually { order.size == 2 }
    // The lower number runs first, so one (1) runs before two (2).
    assertEquals(listOf("one", "two"), order)
  }

  @Test
  fun aRenderOfAnOlderGenerationIsDiscarded() {
    val view = open(pdf(200F to 400F))
    // A task from the previous generation renders, but its bitmap must not reach the cache.
    RenderTask(view, 10, 10, view.documentHandle, 0, 10, 10, 0F, 0F, true, view.renderGeneration - 1, "b:7").run()
    RenderTask(view, 10, 10, view.documentHandle, 0, 10, 10, 0F, 0F, true, view.renderGeneration, "b:8").run()
    // Runs anything the tasks posted to the main thread before the cache is checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(view.bitmapCache.entries["b:7"])
    assertTrue(view.bitmapCache.entries["b:8"] != null)
  }
}
