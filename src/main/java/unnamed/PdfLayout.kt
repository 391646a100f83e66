/* Page placement for PdfView: where each page lies in unscaled layout units. */
package unnamed

import android.util.SizeF

enum class FitPolicy {
  WIDTH, HEIGHT, PAGE
}

class PageRect(@JvmField val left: Float, @JvmField val top: Float, @JvmField val width: Float, @JvmField val height: Float)

/** An inclusive range of page indices; empty when end is below start. */
class IndexRange(@JvmField val start: Int, @JvmField val end: Int)

class TileRect(@JvmField val column: Int, @JvmField val row: Int, @JvmField val left: Int, @JvmField val top: Int, @JvmField val width: Int, @JvmField val height: Int)

/** A rectangle in page points on a document page. */
class Highlight(@JvmField val page: Int, @JvmField val x: Float, @JvmField val y: Float, @JvmField val width: Float, @JvmField val height: Float)

/**
 * pages holds each page's size in points (SizeF). Each page is scaled by its fit policy (WIDTH fills the view's width, HEIGHT its height, PAGE
 * fits the whole page in the view), centred across the scroll axis and placed after the previous
 * page along it, spacing apart. Right to left, horizontal pages run from the right end.
 */
class PageLayout(
  pages: List<*>, width: Int, height: Int, fit: FitPolicy, spacing: Float,
  @JvmField val horizontal: Boolean, rightToLeft: Boolean
) {
  @JvmField val pageRects = ArrayList<PageRect>(pages.size)
  @JvmField val pageScales = FloatArray(pages.size)
  @JvmField val contentLength: Float
  @JvmField val crossLength: Float

  init {
    val widths = FloatArray(pages.size)
    val heights = FloatArray(pages.size)
    for ((index, element) in pages.withIndex()) {
      val page = element as SizeF
      val scale = when (fit) {
        FitPolicy.WIDTH -> width / page.width
        FitPolicy.HEIGHT -> height / page.height
        FitPolicy.PAGE -> minOf(width / page.width, height / page.height)
      }
      pageScales[index] = scale
      widths[index] = page.width * scale
      heights[index] = page.height * scale
    }
    val along = if (horizontal) widths else heights
    val across = if (horizontal) heights else widths
    crossLength = across.maxOrNull() ?: 0F
    contentLength = along.sum() + spacing * maxOf(0, pages.size - 1)
    var position = 0F
    val starts = FloatArray(pages.size)
    val order = if (horizontal && rightToLeft) pages.indices.reversed() else pages.indices
    for (index in order) {
      starts[index] = position
      position += along[index] + spacing
    }
    for (index in pages.indices) {
      val centred = (crossLength - across[index]) / 2F
      pageRects.add(
        if (horizontal) PageRect(starts[index], centred, widths[index], heights[index])
        else PageRect(centred, starts[index], widths[index], heights[index])
      )
    }
  }

  fun pageStart(page: Int): Float = pageRects[page].let { if (horizontal) it.left else it.top }

  private fun pageEnd(page: Int): Float = pageRects[page].let { if (horizontal) it.left + it.width else it.top + it.height }

  /** The scroll offset, in scaled pixels, at which page starts. */
  fun offsetForPage(scale: Float, page: Int): Float = pageStart(page) * scale

  /**
   * The page under a scroll position in scaled pixels: the one that starts last at or before it (half
   * a layout unit of rounding allowed), or the first one when it lies before every page.
   */
  fun pageIndexAt(position: Float, scale: Float): Int {
    val point = position / scale + 0.5F
    var found = -1
    var first = 0
    for (index in pageRects.indices) {
      val start = pageStart(index)
      if (start <= point && (found < 0 || start > pageStart(found))) found = index
      if (start < pageStart(first)) first = index
    }
    return if (found >= 0) found else first
  }

  /** The pages that overlap start..end along the scroll axis, in layout units. */
  fun visibleRange(start: Float, end: Float): IndexRange {
    var low = Int.MAX_VALUE
    var high = -1
    for (index in pageRects.indices) {
      if (pageStart(index) < end && pageEnd(index) > start) {
        low = minOf(low, index)
        high = maxOf(high, index)
      }
    }
    return if (high < 0) IndexRange(0, -1) else IndexRange(low, high)
  }
}
