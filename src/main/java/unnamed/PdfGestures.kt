/* PdfView's listeners: gestures, pinch, zoom animation and memory trims, and the host's context. */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import kotlin.math.roundToInt

/** The Context that the host hands a view. */
class HostContext(base: Context) : ContextWrapper(base)

/** Scroll and fling move the offsets, double tap zooms; each as the view's flags allow. */
class GestureListener(kind: Int, private val view: PdfView) : GestureDetector.SimpleOnGestureListener() {
  override fun onDown(e: MotionEvent) = true

  override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
    if (!view.scrollEnabled || view.scaling) {
      return false
    }
    view.offsetX += distanceX
    view.offsetY += distanceY
    view.clampOffsets()
    view.invalidate()
    return true
  }

  /** With paging, a fling snaps to a page; otherwise the scroller flings within the bounds. */
  override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
    if (!view.scrollEnabled) {
      return false
    }
    if (view.enablePaging && view.snapToPage(-(if (view.horizontal) velocityX else velocityY))) {
      return true
    }
    val bounds = view.scrollBounds
    view.scroller.fling(
      view.offsetX.roundToInt(), view.offsetY.roundToInt(), -velocityX.roundToInt(), -velocityY.roundToInt(),
      0, (bounds.first as Float).roundToInt(), 0, (bounds.second as Float).roundToInt()
    )
    view.scrolling = true
    view.postInvalidateOnAnimation()
    return true
  }

  /** Zooms in to twice the minimum scale at the tap, or back out to the minimum when zoomed in. */
  override fun onDoubleTap(e: MotionEvent): Boolean {
    if (!view.doubleTapZoomEnabled) {
      return false
    }
    val target = if (view.scale > view.minScale * 1.05F) view.minScale else view.minScale * 2F
    view.animateZoomTo(target, e.x, e.y)
    return true
  }
}

/** Pinch: scales at the focus point while the scaling flag is set, then reports the state. */
class ScaleListener(private val view: PdfView, kind: Int) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
  override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
    view.stopAnimations()
    view.scaling = true
    return true
  }

  override fun onScale(detector: ScaleGestureDetector): Boolean {
    view.zoomAtPoint(view.scale * detector.scaleFactor, detector.focusX, detector.focusY)
    return true
  }

  override fun onScaleEnd(detector: ScaleGestureDetector) {
    view.scaling = false
    view.notifyStateChanged()
  }
}

class PageAnimationListener(private val view: PdfView, private val focusX: Float, private val focusY: Float) : ValueAnimator.AnimatorUpdateListener {
  override fun onAnimationUpdate(animation: ValueAnimator) {
    view.zoomAtPoint(animation.animatedValue as Float, focusX, focusY)
  }
}

/** When the zoom animation ends by itself, it is cleared and the state is reported. */
class AnimationEndListener(kind: Int, private val view: PdfView) : AnimatorListenerAdapter() {
  private var cancelled = false

  override fun onAnimationCancel(animation: Animator) {
    cancelled = true
  }

  override fun onAnimationEnd(animation: Animator) {
    if (!cancelled && view.zoomAnimator === animation) {
      view.zoomAnimator = null
      view.notifyStateChanged()
    }
  }
}

class TrimMemoryCallbacks(kind: Int, private val view: PdfView) : ComponentCallbacks2 {
  override fun onTrimMemory(level: Int) {
    view.trimCache(level)
  }

  @Deprecated("Deprecated in Android")
  override fun onLowMemory() {
    view.trimCache(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    // Page bitmaps don't depend on the configuration; a size change reaches the view through onSizeChanged.
  }
}
