/*
 * Displays a PDF as a scrollable, zoomable strip of pages. A PageLayout gives each page a
 * rectangle in unscaled layout units, and scale plus offsetX/offsetY map those rectangles onto the
 * view. Each onDraw works out the visible and prefetch page ranges, queues native renders of
 * whole-page base bitmaps and, when zoomed in, 512-pixel tiles on the shared RenderExecutor, then
 * draws whatever the BitmapCache already holds. Touch, fling, snap and zoom animations move the
 * offsets and scale, and notifyStateChanged reports page and scale changes as JSON events once
 * motion stops. rebuildLayout must run after a size or document change, and it resets cached and
 * queued render work.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import org.json.JSONObject;
import org.wonday.pdf.viewer.PdfiumBridge;

/**
 * Android PDF viewer built around [PageLayout], tiled native rendering and a
 * bitmap cache.
 */
public final class PdfView extends View {
    public final Handler mainHandler;
    /**
     * Holds rendered bitmaps keyed "b:<page>" for whole pages and
     * "t:<page>:<level>:<column>:<row>" for tiles. onDraw reads its entries map directly by those
     * keys.
     */
    public final BitmapCache bitmapCache;
    public final StateHolder stateHolder;
    public String path;
    public String password;
    public boolean horizontal;
    public boolean enablePaging;
    public boolean rightToLeft;
    public FitPolicy fitPolicy;
    public int pageSpacing;
    public boolean singlePage;
    public boolean doubleTapZoomEnabled;
    public boolean scrollEnabled;
    public boolean annotationRenderingEnabled;
    public boolean showHorizontalIndicator;
    public boolean showVerticalIndicator;
    /**
     * Highlight rectangles in page coordinates, matched against document page numbers (not layout
     * indices) and drawn translucent over the page bitmaps.
     */
    public List highlights;
    public int initialPage;
    public float initialScale;
    public float minScale;
    public float maxScale;
    public Function1 eventListener;
    /**
     * String-keyed priority queue shared by render and close tasks. onDraw removes queued keys it
     * no longer wants, except keys starting with "!".
     */
    public final RenderExecutor renderExecutor;
    public int loadGeneration;
    /**
     * Native document handle. 0 means no document is open, and rebuildLayout does nothing in that
     * case.
     */
    public long documentHandle;
    public List pages;
    public final HashMap pageTileMap;
    /**
     * Document page numbers for which onDraw submits no new renders, neither base nor tile.
     * rebuildLayout clears it, and so does a change to annotation rendering.
     */
    public final HashSet pendingPages;
    public PageLayout layout;
    /**
     * Scale of layout units to screen pixels. The zoom paths keep it within minScale..maxScale.
     * offsetX/offsetY are scroll positions in scaled pixels, and clampOffsets keeps them within
     * getScrollBounds.
     */
    public float scale;
    public float offsetX;
    public float offsetY;
    public boolean scaling;
    public boolean scrolling;
    public boolean touching;
    /**
     * Tile resolution step: round(log base 1.25 of scale), with scales below 1 treated as 1. While
     * a pinch or zoom animation runs, onDraw keeps the old value so tiles are not re-requested at
     * every intermediate scale.
     */
    public int zoomLevel;
    /**
     * Document page number of layout index 0. It is nonzero only in single-page mode, where the
     * layout holds one page.
     */
    public int firstPageIndex;
    /**
     * Incremented on every layout rebuild and passed into each RenderTask created afterwards.
     */
    public int renderGeneration;
    /**
     * Non-null only while a zoom animation runs. Meanwhile notifyStateChanged stays silent and
     * scroll indicators are drawn.
     */
    public ValueAnimator zoomAnimator;
    public final float density;
    /**
     * Last page and scale sent as events. -1 and NaN mean nothing has been reported yet.
     */
    public int lastPage;
    public float lastScale;
    public final OverScroller scroller;
    public final Paint bitmapPaint;
    public final Paint backgroundPaint;
    public final Paint highlightPaint;
    public final Paint scrollbarPaint;
    public final RectF pageRect;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public final int noPageIndex;
    /**
     * Events produced before the view is attached and laid out. onLayout delivers them in arrival
     * order.
     */
    public final ArrayList pendingEvents;
    public final TrimMemoryCallbacks componentCallbacks;
    /**
     * Set by the first successful rebuildLayout. After that, rebuilds keep the current scale and
     * page instead of reapplying initialScale and initialPage.
     */
    public boolean initialScaleApplied;
    /**
     * documentDirty is raised by setPath and setPassword, renderDirty by the setters that only
     * affect drawing, and layoutDirty by the setters that change page placement.
     */
    public boolean documentDirty;
    public boolean renderDirty;
    public boolean layoutDirty;

    public PdfView(HostContext context) {
        super(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.renderExecutor = new RenderExecutor("pdf-render");
        this.density = this.getResources().getDisplayMetrics().density;
        // The cache gets a sixth of the heap limit, held between 24 MiB and 160 MiB. For example,
        // a 256 MiB heap gives about 42.7 MiB, and a 96 MiB heap gives 16 MiB, which is raised to
        // 24 MiB.
        long cacheBytes = RangesKt.coerceIn(Runtime.getRuntime().maxMemory() / 6L, 25165824L, 167772160L);
        this.stateHolder = new StateHolder(0);
        this.bitmapCache = new BitmapCache(cacheBytes, new CacheSizer(3), new CacheCallback(1, this));
        this.initialScale = 1F;
        this.minScale = 1F;
        this.maxScale = 4F;
        this.fitPolicy = FitPolicy.WIDTH;
        this.pageSpacing = 8;
        this.doubleTapZoomEnabled = true;
        this.scrollEnabled = true;
        this.annotationRenderingEnabled = true;
        this.showHorizontalIndicator = true;
        this.showVerticalIndicator = true;
        this.highlights = CollectionsKt.emptyList();
        this.pages = CollectionsKt.emptyList();
        this.pageTileMap = new HashMap();
        this.pendingPages = new HashSet();
        this.scale = 1F;
        this.lastPage = -1;
        this.lastScale = Float.NaN;
        this.scroller = new OverScroller(context);
        // Scaled page bitmaps and tiles are smoothed.
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint background = new Paint();
        // Painted under every visible page before its bitmap.
        background.setColor(Color.WHITE);
        this.backgroundPaint = background;
        Paint highlight = new Paint();
        highlight.setColor(Color.argb(90, 0xFF, 0xD6, 0));
        this.highlightPaint = highlight;
        Paint scrollbar = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollbar.setColor(Color.argb(110, 0, 0, 0));
        this.scrollbarPaint = scrollbar;
        this.pageRect = new RectF();
        this.gestureDetector = new GestureDetector(context, new GestureListener(4, this));
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 1));
        this.setClickable(true);
        this.setFocusable(true);
        this.noPageIndex = -1;
        this.pendingEvents = new ArrayList();
        this.componentCallbacks = new TrimMemoryCallbacks(3, this);
    }

    /**
     * Starts a 300 ms OverScroller animation to the target, clamped to the scroll bounds. onDraw
     * advances it every frame and, once it finishes, clears scrolling and calls
     * notifyStateChanged. Positions are rounded because OverScroller works in whole pixels.
     */
    public final void animateScrollTo(float targetX, float targetY) {
        Pair bounds = this.getScrollBounds();
        float maxX = ((Number) bounds.getFirst()).floatValue();
        float maxY = ((Number) bounds.getSecond()).floatValue();
        float clampedX = RangesKt.coerceIn(targetX, 0F, maxX);
        float clampedY = RangesKt.coerceIn(targetY, 0F, maxY);
        // Setting scrolling keeps notifyStateChanged silent and makes onDraw draw the scroll
        // indicators until the scroll ends.
        this.scrolling = true;
        this.scroller.startScroll(MathKt.roundToInt(this.offsetX), MathKt.roundToInt(this.offsetY), MathKt.roundToInt(clampedX - this.offsetX), MathKt.roundToInt(clampedY - this.offsetY), 300);
        this.postInvalidateOnAnimation();
    }

    /**
     * Animates scale from its current value to the clamped target over 220 ms with deceleration.
     * PageAnimationListener receives each value together with the focus point. Any running fling
     * or zoom is stopped first so the two cannot fight. If the clamped target equals the current
     * scale nothing starts; for example, asking for 6 with maxScale 4 while already at 4.
     */
    public final void animateZoomTo(float targetScale, float focusX, float focusY) {
        this.stopAnimations();
        float startScale = this.scale;
        float clampedScale = RangesKt.coerceIn(targetScale, this.minScale, this.maxScale);
        if(startScale == clampedScale) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(startScale, clampedScale);
        animator.setDuration(220);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new PageAnimationListener(this, focusX, focusY));
        animator.addListener(new AnimationEndListener(6, this));
        animator.start();
        // Stored after start, so a non-null zoomAnimator marks the animation as running for
        // notifyStateChanged, onDraw and onTouchEvent.
        this.zoomAnimator = animator;
    }

    public final void clampOffsets() {
        Pair bounds = this.getScrollBounds();
        float maxX = ((Number) bounds.getFirst()).floatValue();
        float maxY = ((Number) bounds.getSecond()).floatValue();
        this.offsetX = RangesKt.coerceIn(this.offsetX, 0F, maxX);
        this.offsetY = RangesKt.coerceIn(this.offsetY, 0F, maxY);
    }

    /**
     * Queues nativeClose on the render thread under a key starting with "!close:". onDraw's
     * pruning never drops "!" keys, so the close survives scrolling. Priority -100 is numerically
     * below every page priority onDraw uses, which start at 0. If submit refuses the task, the
     * handle is closed right here on the calling thread.
     */
    public final void closeDocument(long handle) {
        String key = "!close:" + handle;
        CloseDocumentTask task = new CloseDocumentTask(handle, 0);
        // Close synchronously when the render queue does not accept the task.
        if(!this.renderExecutor.submit(-100, task, key)) {
            PdfiumBridge.nativeClose(handle);
        }
    }

    /**
     * Calls eventListener immediately only when the view is attached and laid out. Otherwise the
     * event waits in pendingEvents for onLayout. When no listener is set, an event that is ready
     * is dropped.
     */
    public final void dispatchEvent(JSONObject payloadJson) {
        if(!this.isAttachedToWindow() || !this.isLaidOut()) {
            this.pendingEvents.add(payloadJson);
        }
        else {
            Function1 listener = this.eventListener;
            if(listener != null) {
                listener.invoke(payloadJson);
            }
        }
    }

    /**
     * Takes a document page number, subtracts firstPageIndex and clamps the result into the
     * layout, so out-of-range requests land on the first or last page; for example, page 12 in a
     * 10-page document goes to index 9. Does nothing before the first layout exists.
     */
    public final void goToPage(int pageIndex, boolean animated) {
        PageLayout layout = this.layout;
        if(layout == null) {
            return;
        }
        float pageOffset = layout.offsetForPage(this.scale, RangesKt.coerceIn(pageIndex - this.firstPageIndex, 0, layout.pageRects.size() - 1));
        this.stopAnimations();
        if(!animated) {
            if(this.horizontal) {
                this.offsetX = pageOffset;
            }
            else {
                this.offsetY = pageOffset;
            }

            // The offset of a late page can exceed the maximum scroll, so it is clamped before the
            // new page is reported.
            this.clampOffsets();
            this.notifyStateChanged();
        }
        else {
            // pageOffset is reused as the target Y. It stays the page offset in vertical mode and
            // becomes the unchanged offsetY in horizontal mode, so only the scroll axis moves.
            float targetX = this.horizontal ? pageOffset : this.offsetX;
            if(this.horizontal) {
                pageOffset = this.offsetY;
            }

            this.animateScrollTo(targetX, pageOffset);
        }
    }

    /**
     * Returns the largest allowed offsetX and offsetY: scaled content size minus view size on each
     * axis, never negative. contentLength runs along the scroll axis and crossLength across it.
     * For example, crossLength 1000 in vertical mode at scale 1.5 in a 1080-pixel-wide view gives
     * max X 420; at scale 1 it gives 0.
     */
    public final Pair getScrollBounds() {
        if(this.layout == null) {
            return new Pair(0F, 0F);
        }

        PageLayout layout = this.layout;
        return new Pair(Math.max(0F, (layout.horizontal ? layout.contentLength : layout.crossLength) * this.scale - this.getWidth()), Math.max(0F, (layout.horizontal ? layout.crossLength : layout.contentLength) * this.scale - this.getHeight()));
    }

    public final Function1 getOnEvent() {
        return this.eventListener;
    }

    /**
     * TRIM_MEMORY_COMPLETE (80) or more empties the bitmap cache. From TRIM_MEMORY_RUNNING_LOW (10)
     * up to it, the cache is trimmed to half its maximum size through CacheTrimFilter. Lower levels
     * return without touching anything. After any trim, stateHolder is cleared and a redraw is
     * requested, so onDraw re-queues renders for whatever is visible.
     */
    public final void trimCache(int level) {
        if(level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            this.bitmapCache.clear();
        }
        else {
            if(level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                return;
            }

            this.bitmapCache.trimToSize(this.bitmapCache.maxSize / 2L, CacheTrimFilter.INSTANCE);
        }

        this.stateHolder.clear();
        this.invalidate();
    }

    /**
     * Left margin that centers content narrower than the view. For example, a 1080-pixel view with
     * 800 scaled pixels of content gives 140. Wider content gives 0, so the left edge is at the
     * scroll origin.
     */
    public final float getCenterOffsetX() {
        float width = this.getWidth();
        PageLayout layout = this.layout;
        float contentWidth;
        if(layout != null) {
            contentWidth = (layout.horizontal ? layout.contentLength : layout.crossLength) * this.scale;
        }
        else {
            contentWidth = 0F;
        }
        return Math.max(0F, (width - contentWidth) / 2F);
    }

    /**
     * Same as getCenterOffsetX, along the vertical axis.
     */
    public final float getCenterOffsetY() {
        float height = this.getHeight();
        PageLayout layout = this.layout;
        float contentHeight;
        if(layout != null) {
            contentHeight = (layout.horizontal ? layout.crossLength : layout.contentLength) * this.scale;
        }
        else {
            contentHeight = 0F;
        }
        return Math.max(0F, (height - contentHeight) / 2F);
    }

    /**
     * Fills out with the on-screen rectangle of layout page pageOrdinal: layout units times scale,
     * plus the centering margin, minus the scroll offset. It needs a non-null layout and an index
     * inside pageRects.
     */
    public final void getPageRect(RectF out, int pageOrdinal) {
        PageRect rect = this.layout.pageRects.get(pageOrdinal);
        float left = rect.left * this.scale + this.getCenterOffsetX() - this.offsetX;
        float top = rect.top * this.scale + this.getCenterOffsetY() - this.offsetY;
        out.set(left, top, rect.width * this.scale + left, rect.height * this.scale + top);
    }

    /**
     * Builds a new PageLayout for the current size and options, then discards everything tied to
     * the old geometry. The generation is bumped, and the tile map, bitmap cache and pending pages
     * are cleared. Returns without change until a document handle, a non-empty page list and a
     * positive size all exist.
     */
    public final void rebuildLayout() {
        if(this.documentHandle == 0) {
            return;
        }
        if(this.pages.isEmpty()) {
            return;
        }
        if(this.getWidth() <= 0) {
            return;
        }
        if(this.getHeight() <= 0) {
            return;
        }

        int first = 0;
        // The page to land on. The first build uses initialPage; later builds use the page under
        // the current position, so a resize or option change keeps the reader's place.
        int targetPage = this.layout == null || !this.initialScaleApplied ? this.initialPage : this.firstPageIndex + this.layout.pageIndexAt(this.layout.horizontal ? this.offsetX : this.offsetY, this.scale);
        if(this.singlePage) {
            // In single-page mode the layout holds only initialPage, clamped to the page list.
            // firstPageIndex then shifts document numbers so that this page is layout index 0.
            first = RangesKt.coerceIn(this.initialPage, 0, CollectionsKt.getLastIndex(this.pages));
        }

        this.firstPageIndex = first;
        // Spacing is pageSpacing in dp converted to pixels (8 at density 2.5 gives 20) and is 0 in
        // single-page mode.
        this.layout = new PageLayout((this.singlePage ? CollectionsKt.listOf(this.pages.get(this.firstPageIndex)) : this.pages), this.getWidth(), this.getHeight(), this.fitPolicy, (this.singlePage ? 0F : this.pageSpacing) * this.density, this.horizontal, this.rightToLeft);
        ++this.renderGeneration;
        this.pageTileMap.clear();
        this.bitmapCache.clear();
        this.pendingPages.clear();
        if(!this.initialScaleApplied) {
            // The initial scale applies only once. Single-page mode always starts at 1.
            this.scale = this.singlePage ? 1F : RangesKt.coerceIn(this.initialScale, this.minScale, this.maxScale);
            this.initialScaleApplied = true;
        }

        // For example, scale 2 gives ln 2 / ln 1.25 ≈ 3.11, so level 3. Any scale at or below 1
        // gives level 0.
        this.zoomLevel = MathKt.roundToInt(Math.log(this.scale < 1F ? 1F : this.scale) / Math.log(1.25));
        PageLayout layout = this.layout;
        // Converts the document page to a layout index and clamps it, covering page lists that
        // shrank since the last layout.
        targetPage = RangesKt.coerceIn(targetPage - this.firstPageIndex, 0, layout.pageRects.size() - 1);
        float pageOffset = layout.offsetForPage(this.scale, targetPage);
        // The offset on the cross axis is reset to 0, so the new layout starts at its leading edge
        // across the scroll direction.
        if(this.horizontal) {
            this.offsetX = pageOffset;
            this.offsetY = 0F;
        }
        else {
            this.offsetX = 0F;
            this.offsetY = pageOffset;
        }

        this.clampOffsets();
        this.invalidate();
        this.notifyStateChanged();
    }

    public final float getCurrentPosition() {
        return this.horizontal ? this.offsetX : this.offsetY;
    }

    /**
     * Sends pageChange when the page under the current position differs from the last one
     * reported, and scaleChange when scale has moved more than 0.001 since the last report. It
     * stays silent while touching, pinching, scrolling or zoom-animating, so callers run it again
     * when motion settles. It also refreshes zoomLevel and requests a redraw.
     */
    public final void notifyStateChanged() {
        try {
            PageLayout layout = this.layout;
            if(layout == null) {
                return;
            }
            if(this.touching || this.scaling || this.scrolling || this.zoomAnimator != null) {
                return;
            }

            this.zoomLevel = MathKt.roundToInt(Math.log(this.scale < 1F ? 1F : this.scale) / Math.log(1.25));
            int page = this.firstPageIndex + layout.pageIndexAt(this.getCurrentPosition(), this.scale);
            if(page != this.lastPage) {
                this.lastPage = page;
                // pageCount is the full page list size, even in single-page mode where the layout
                // holds one page.
                this.dispatchEvent(new JSONObject().put("type", "pageChange").put("page", page).put("pageCount", this.pages.size()));
            }

            if(Float.isNaN(this.lastScale) || Math.abs(this.lastScale - this.scale) > 0.001F) {
                // The first report of the default scale is skipped.
                boolean report = !Float.isNaN(this.lastScale) || this.scale != 1F;
                this.lastScale = this.scale;
                if(report) {
                    this.dispatchEvent(new JSONObject().put("type", "scaleChange").put("scale", this.scale));
                }
            }

            this.invalidate();
        }
        catch(Throwable thrown) {
            // JSONObject.put declares the checked JSONException, and sneakyThrow passes it on
            // unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Paging snap. At scales up to 1.05 with at least two pages, it picks a target page, animates
     * to it and returns true. It returns false without moving when zoomed in, with one page, or
     * before a layout exists, and onTouchEvent then reports state directly.
     */
    public final boolean snapToPage(float velocity) {
        PageLayout layout = this.layout;
        if(layout != null) {
            ArrayList rects = layout.pageRects;
            if(!(this.scale > 1.05F)) {
                if(rects.size() < 2) {
                    return false;
                }

                int page = layout.pageIndexAt(this.getCurrentPosition(), this.scale);
                // The fling threshold is 400 times density. At density 2.5, a velocity beyond
                // ±1000 moves one page forward or back.
                float flingThreshold = this.density * 400F;
                if(velocity > flingThreshold) {
                    ++page;
                }
                else if(velocity < (-flingThreshold)) {
                    --page;
                }
                else {
                    // For a slow release, advance when the position is more than half a viewport
                    // past the current page's start. For example, in a 1000-pixel viewport, 620
                    // pixels into the page moves on to the next page.
                    if((this.getCurrentPosition() - layout.pageStart(page) * this.scale) > (this.horizontal ? this.getWidth() : this.getHeight()) / 2F) {
                        ++page;
                    }
                }

                // Clamping keeps a fling past the first or last page on that page.
                page = RangesKt.coerceIn(page, 0, rects.size() - 1);
                float pageOffset = layout.offsetForPage(this.scale, page);
                if(this.horizontal) {
                    this.animateScrollTo(pageOffset, this.offsetY);
                    return true;
                }

                this.animateScrollTo(this.offsetX, pageOffset);
                return true;
            }
        }

        return false;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callbacks are registered on the application context, so onDetachedFromWindow must
        // unregister the same object. Otherwise the application keeps a reference to this view.
        this.getContext().getApplicationContext().registerComponentCallbacks(this.componentCallbacks);
    }

    @Override
    public final void onDetachedFromWindow() {
        this.getContext().getApplicationContext().unregisterComponentCallbacks(this.componentCallbacks);
        super.onDetachedFromWindow();
    }

    /**
     * Each frame computes the visible and prefetch ranges, queues missing renders, and draws page
     * backgrounds, base bitmaps, zoom tiles and highlights. It then prunes stale queued tasks,
     * draws scroll indicators during motion and steps the OverScroller. Only cached bitmaps are
     * drawn, so a missing one leaves the white page background showing.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PageLayout layout = this.layout;
        if(layout == null) {
            return;
        }

        float crossLength = layout.crossLength;
        float contentLength = layout.contentLength;
        int viewportLength = this.horizontal ? this.getWidth() : this.getHeight();
        float centerOffset = this.horizontal ? this.getCenterOffsetX() : this.getCenterOffsetY();
        // The position is measured from the content's own origin by removing the centering margin.
        // Dividing by scale gives layout units for visibleRange.
        float position = this.getCurrentPosition() - centerOffset;
        float currentScale = this.scale;
        float visibleStart = position / currentScale;
        float viewport = viewportLength;
        IndexRange visibleRange = layout.visibleRange(visibleStart, viewport / currentScale + visibleStart);
        float prefetchScale = this.scale;
        // Base bitmaps are requested for half a viewport around the visible area.
        IndexRange prefetchRange = layout.visibleRange(visibleStart - viewport / prefetchScale / 2F, viewport * 1.5F / prefetchScale + visibleStart);
        HashSet wantedKeys = new HashSet();
        int currentPage = layout.pageIndexAt(this.getCurrentPosition(), this.scale);
        float drawScale = this.scale;
        boolean zoomed = drawScale > 1.05F;
        int level;
        // During a pinch or zoom animation the stored level is reused, so tile keys stay stable
        // until the gesture ends.
        if(!this.scaling && this.zoomAnimator == null) {
            double levelScale = drawScale;
            level = MathKt.roundToInt(Math.log(levelScale < 1.0 ? 1.0 : levelScale) / Math.log(1.25));
            this.zoomLevel = level;
        }
        else {
            level = this.zoomLevel;
        }

        RenderExecutor executor = this.renderExecutor;
        HashSet pendingPages = this.pendingPages;
        BitmapCache cache = this.bitmapCache;
        // For each prefetched page without a cached base bitmap, a render is queued at the page's
        // layout size, rounded up and at least 1 pixel. Base bitmaps therefore match scale 1 and
        // are stretched when zoomed. The priority value is twice the distance from the current
        // page.
        for(int page = prefetchRange.start; page <= prefetchRange.end; ++page) {
            String key = "b:" + page;
            wantedKeys.add(key);
            if(!cache.entries.containsKey(key)) {
                int distance = Math.abs(page - currentPage);
                int documentPage = this.firstPageIndex + page;
                // pendingPages holds document numbers, so the layout index is shifted by
                // firstPageIndex before the check.
                if(!pendingPages.contains(documentPage)) {
                    PageRect rect = this.layout.pageRects.get(page);
                    int bitmapWidth = (int) (float) Math.ceil(rect.width);
                    if(bitmapWidth < 1) {
                        bitmapWidth = 1;
                    }
                    int bitmapHeight = (int) (float) Math.ceil(rect.height);
                    if(bitmapHeight < 1) {
                        bitmapHeight = 1;
                    }
                    String taskKey = "b:" + page;
                    // For a base render the output size equals the full render size, with origin
                    // 0,0, so the whole page fills one bitmap.
                    executor.submit(distance * 2, new RenderTask(this, bitmapWidth, bitmapHeight, this.documentHandle, documentPage, bitmapWidth, bitmapHeight, 0F, 0F, this.annotationRenderingEnabled, this.renderGeneration, taskKey), taskKey);
                }
            }
        }

        for(int page = visibleRange.start; page <= visibleRange.end; ++page) {
            RectF pageRect = this.pageRect;
            this.getPageRect(pageRect, page);
            canvas.drawRect(pageRect, this.backgroundPaint);
            String key = "b:" + page;
            Bitmap bitmap = cache.entries.get(key);
            Paint bitmapPaint = this.bitmapPaint;
            if(bitmap != null) {
                canvas.drawBitmap(bitmap, null, pageRect, bitmapPaint);
            }

            // When zoomed in, sharper 512px tiles are drawn over the base bitmap.
            if(zoomed && level > 0) {
                PageRect rect = this.layout.pageRects.get(page);
                // Tiles use 1.25^level rather than the exact scale, so small zoom changes reuse
                // the same tiles. For example, scale 2 gives level 3 and levelScale 1.953; a
                // 600-unit-wide page becomes 1172 pixels, with columns at 0, 512 and 1024, the
                // last one 148 wide.
                float levelScale = (float) Math.pow(1.25, level);
                int tiledWidth = (int) (float) Math.ceil(rect.width * levelScale);
                int tiledHeight = (int) (float) Math.ceil(rect.height * levelScale);
                // toTile converts screen pixels, measured from the page's top-left, into
                // tile-resolution pixels. The view's edges are converted this way and clamped to
                // the page, so only tiles covering the screen are listed.
                float toTile = levelScale / this.scale;
                float left = (0F - pageRect.left) * toTile;
                float top = (0F - pageRect.top) * toTile;
                float right = (this.getWidth() - pageRect.left) * toTile;
                float bottom = (this.getHeight() - pageRect.top) * toTile;
                List tiles = CollectionsKt.emptyList();
                if(tiledWidth > 0 && tiledHeight > 0) {
                    float clampedLeft = RangesKt.coerceIn(left, 0F, (float) tiledWidth);
                    float clampedRight = RangesKt.coerceIn(right, 0F, (float) tiledWidth);
                    float clampedTop = RangesKt.coerceIn(top, 0F, (float) tiledHeight);
                    float clampedBottom = RangesKt.coerceIn(bottom, 0F, (float) tiledHeight);
                    // An empty span means the page is off screen on that axis, and the tile list
                    // stays empty.
                    if(!(clampedRight <= clampedLeft) && !(clampedBottom <= clampedTop)) {
                        int firstColumn = (int) (float) Math.floor(clampedLeft / 512F);
                        // Ceil minus one gives the last column touched. For example, a right edge
                        // at 1100 gives ceil(2.15) - 1 = 2.
                        int lastColumn = (int) (float) Math.ceil(clampedRight / 512F) - 1;
                        int firstRow = (int) (float) Math.floor(clampedTop / 512F);
                        int lastRow = (int) (float) Math.ceil(clampedBottom / 512F) - 1;
                        ArrayList tileList = new ArrayList();
                        tiles = tileList;
                        for(int row = firstRow; row <= lastRow; ++row) {
                            for(int column = firstColumn; column <= lastColumn; ++column) {
                                int tileLeft = column * 512;
                                int tileTop = row * 512;
                                tileList.add(new TileRect(column, row, tileLeft, tileTop, Math.min(512, tiledWidth - tileLeft), Math.min(512, tiledHeight - tileTop)));
                            }
                        }
                    }
                }

                // fromTile is the inverse of toTile and maps tile pixels back onto the page's
                // screen rectangle.
                float fromTile = this.scale / levelScale;
                RectF tileRect = new RectF();
                for(TileRect tile : (List<TileRect>) tiles) {
                    int column = tile.column;
                    int tileTop = tile.top;
                    int tileLeft = tile.left;
                    int row = tile.row;
                    // The level is part of the key, so tiles from different zoom steps never stand
                    // in for each other.
                    String tileKey = "t:" + page + ":" + level + ":" + column + ":" + row;
                    wantedKeys.add(tileKey);
                    Bitmap tileBitmap = cache.entries.get(tileKey);
                    if(tileBitmap == null) {
                        int distance = Math.abs(page - currentPage);
                        int documentPage = this.firstPageIndex + page;
                        if(!pendingPages.contains(documentPage)) {
                            // A tile render asks for a tile-sized window at (tileLeft, tileTop) of
                            // the page rendered at the full tiled size. Its priority value of
                            // twice the distance plus one sits just above the same page's base
                            // bitmap.
                            executor.submit(distance * 2 + 1, new RenderTask(this, tile.width, tile.height, this.documentHandle, documentPage, tiledWidth, tiledHeight, tileLeft, tileTop, this.annotationRenderingEnabled, this.renderGeneration, tileKey), tileKey);
                        }
                        // A missing tile leaves the base bitmap underneath visible, so the page
                        // shows soft rather than blank.
                        continue;
                    }
                    float rectLeft = pageRect.left;
                    float rectTop = pageRect.top;
                    tileRect.set(tileLeft * fromTile + rectLeft, tileTop * fromTile + rectTop, (tileLeft + tile.width) * fromTile + rectLeft, (tileTop + tile.height) * fromTile + rectTop);
                    canvas.drawBitmap(tileBitmap, null, tileRect, bitmapPaint);
                }
            }

            if(!this.highlights.isEmpty()) {
                int documentPage = this.firstPageIndex + page;
                // Highlight coordinates are multiplied by the page's entry in pageScales and then
                // by the view scale, then offset by the page's screen position.
                float highlightScale = this.layout.pageScales[page] * this.scale;
                for(Highlight highlight : (List<Highlight>) this.highlights) {
                    if(highlight.page == documentPage) {
                        float rectLeft = pageRect.left;
                        float x = highlight.x;
                        float rectTop = pageRect.top;
                        float y = highlight.y;
                        canvas.drawRect(x * highlightScale + rectLeft, y * highlightScale + rectTop, (x + highlight.width) * highlightScale + rectLeft, (y + highlight.height) * highlightScale + rectTop, this.highlightPaint);
                    }
                }
            }
        }

        // Drop queued renders that are no longer wanted; "!" tasks are always kept.
        ReentrantLock lock = executor.lock;
        lock.lock();
        try {
            // The queue is shared with the render thread, so its keys are walked under
            // executor.lock. Removing a key through the keySet iterator removes that task from
            // pendingTasks.
            Set queuedKeys = executor.pendingTasks.keySet();
            Iterator iterator = queuedKeys.iterator();
            while(iterator.hasNext()) {
                String queuedKey = (String) iterator.next();
                if(!wantedKeys.contains(queuedKey) && !queuedKey.startsWith("!")) {
                    iterator.remove();
                }
            }
        }
        finally {
            lock.unlock();
        }
        // The cache receives every key this frame wanted, both base and tile.
        cache.visibleKeys = wantedKeys;

        // Scroll indicators appear only while a finger is down, a scroll or fling runs, or a zoom
        // animation runs.
        if(this.touching || this.scrolling || this.zoomAnimator != null) {
            float density = this.density;
            float thickness = density * 3F;
            float margin = 2F * density;
            float indicatorScale = this.scale;
            boolean layoutHorizontal = layout.horizontal;
            float contentWidth = (layoutHorizontal ? contentLength : crossLength) * indicatorScale;
            float contentHeight = (!layoutHorizontal ? contentLength : crossLength) * indicatorScale;
            Paint scrollbarPaint = this.scrollbarPaint;
            if(this.showVerticalIndicator && contentHeight > this.getHeight()) {
                int height = this.getHeight();
                // The thumb is the visible fraction of the track, but at least 24 dp. For example,
                // a 2000-pixel view over 8000 pixels of content gives a 500-pixel thumb.
                float thumbLength = Math.max(density * 24F, this.getHeight() * height / contentHeight);
                float track = this.getHeight() - thumbLength;
                // At the maximum offset the ratio is 1, so the thumb ends flush with the bottom
                // edge.
                float thumbStart = this.offsetY / (contentHeight - this.getHeight()) * track;
                canvas.drawRoundRect(this.getWidth() - margin - thickness, thumbStart, this.getWidth() - margin, thumbStart + thumbLength, thickness, thickness, scrollbarPaint);
            }

            if(this.showHorizontalIndicator && contentWidth > this.getWidth()) {
                int width = this.getWidth();
                float thumbLength = Math.max(density * 24F, this.getWidth() * width / contentWidth);
                float thumbStart = (this.getWidth() - thumbLength) * (this.offsetX / (contentWidth - this.getWidth()));
                canvas.drawRoundRect(thumbStart, this.getHeight() - margin - thickness, thumbStart + thumbLength, this.getHeight() - margin, thickness, thickness, scrollbarPaint);
            }
        }

        OverScroller scroller = this.scroller;
        // computeScrollOffset stays true while a scroll or fling is in progress. Each frame copies
        // its position, clamps it and schedules the next frame. When it stops, a scroll that set
        // scrolling gets its final state report here.
        if(scroller.computeScrollOffset()) {
            this.offsetX = scroller.getCurrX();
            this.offsetY = scroller.getCurrY();
            this.clampOffsets();
            this.postInvalidateOnAnimation();
            return;
        }
        if(this.scrolling) {
            this.scrolling = false;
            this.notifyStateChanged();
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(!this.pendingEvents.isEmpty() && this.isAttachedToWindow()) {
            // The queue is copied and cleared before delivery. Anything queued while the listener
            // runs is kept for a later layout pass instead of disturbing this loop.
            Iterable queued = new ArrayList(this.pendingEvents);
            this.pendingEvents.clear();
            for(JSONObject event : (Iterable<JSONObject>) queued) {
                Function1 listener = this.eventListener;
                if(listener != null) {
                    listener.invoke(event);
                }
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a positive size can be laid out; rebuildLayout checks this again itself.
        if(w > 0 && h > 0) {
            this.rebuildLayout();
        }
    }

    /**
     * Consumes every touch except in single-page mode or before a layout exists, where it returns
     * false so the parent handles them. ACTION_DOWN stops running animations and, when scrolling
     * is enabled, asks the parent not to intercept. ACTION_UP and ACTION_CANCEL clear touching.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        ViewParent parent;
        if(!this.singlePage && this.layout != null) {
            int action = event.getActionMasked();
            if(action != MotionEvent.ACTION_DOWN) {
                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    this.touching = false;
                }
            }
            else {
                this.touching = true;
                this.stopAnimations();
                if(this.scrollEnabled) {
                    parent = this.getParent();
                    if(parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
            }

            // The scale detector sees each event before the gesture detector, and both see every
            // event.
            this.scaleDetector.onTouchEvent(event);
            this.gestureDetector.onTouchEvent(event);
            action = event.getActionMasked();
            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                parent = this.getParent();
                if(parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }

                // After lift-off, if nothing else is moving, either snapToPage starts a snap (with
                // a velocity of 0 it uses the halfway rule) or state is reported at once. A
                // running fling or snap reports for itself from onDraw when it finishes.
                if(!this.scrolling && this.zoomAnimator == null && this.scroller.isFinished() && (!this.enablePaging || !this.snapToPage(0F))) {
                    this.notifyStateChanged();
                }

                this.invalidate();
            }

            return true;
        }

        return false;
    }

    /**
     * Halts any scroll or fling and cancels the zoom animator, clearing both motion markers. It
     * does not call notifyStateChanged; callers report state themselves when needed.
     */
    public final void stopAnimations() {
        if(!this.scroller.isFinished()) {
            this.scroller.forceFinished(true);
        }

        this.scrolling = false;
        if(this.zoomAnimator != null) {
            this.zoomAnimator.cancel();
        }

        this.zoomAnimator = null;
    }

    /**
     * Sets scale to the clamped target while keeping the content point under (focusX, focusY)
     * fixed on screen. That point is converted to layout units at the old scale, then offsets are
     * solved so it maps back to the same pixel. For example, focus 540, offset 0 and no margin,
     * with scale going from 1 to 2, gives offsetX 540. No event is sent here.
     */
    public final void zoomAtPoint(float targetScale, float focusX, float focusY) {
        PageLayout layout = this.layout;
        if(layout != null) {
            float clampedScale = RangesKt.coerceIn(targetScale, this.minScale, this.maxScale);
            if(clampedScale != this.scale) {
                float contentX = (focusX - this.getCenterOffsetX() + this.offsetX) / this.scale;
                float contentY = (focusY - this.getCenterOffsetY() + this.offsetY) / this.scale;
                this.scale = clampedScale;
                // getCenterOffsetX/Y are read after scale has changed, so the margin matches the
                // new content size.
                this.offsetX = (contentX * clampedScale - focusX) + this.getCenterOffsetX();
                this.offsetY = (contentY * this.scale - focusY) + this.getCenterOffsetY();
                this.clampOffsets();
                if(layout.pageRects.size() > 0) {
                    this.invalidate();
                }
            }
        }
    }

    /**
     * Bitmaps already rendered used the old annotation setting, so a change empties the cache and
     * the pending set, and onDraw re-renders everything.
     */
    public final void setEnableAnnotationRendering(boolean enabled) {
        if(enabled != this.annotationRenderingEnabled) {
            this.annotationRenderingEnabled = enabled;
            this.renderDirty = true;
            this.bitmapCache.clear();
            this.pendingPages.clear();
        }
    }

    public final void setEnableDoubleTapZoom(boolean enabled) {
        this.doubleTapZoomEnabled = enabled;
    }

    public final void setEnablePaging(boolean enabled) {
        this.enablePaging = enabled;
    }

    public final void setEnableRTL(boolean enabled) {
        boolean changed = this.rightToLeft != enabled;
        if(changed) {
            this.rightToLeft = enabled;
            this.layoutDirty = true;
        }
    }

    /**
     * Mode 1 selects HEIGHT, mode 2 selects PAGE, and any other value falls back to WIDTH.
     */
    public final void setFitPolicy(int mode) {
        FitPolicy policy;
        boolean changed = true;
        if(mode != 1) {
            if(mode != 2) {
                policy = FitPolicy.WIDTH;
            }
            else {
                policy = FitPolicy.PAGE;
            }
        }
        else {
            policy = FitPolicy.HEIGHT;
        }

        if(this.fitPolicy == policy) {
            changed = false;
        }

        if(changed) {
            this.fitPolicy = policy;
            this.layoutDirty = true;
        }
    }

    public final void setHighlights(List<Highlight> highlightsValue) {
        // The given list is stored as is and read on every draw.
        this.highlights = highlightsValue;
        this.renderDirty = true;
    }

    public final void setHorizontal(boolean enabled) {
        boolean changed = this.horizontal != enabled;
        if(changed) {
            this.horizontal = enabled;
            this.layoutDirty = true;
        }
    }

    /**
     * Negative values become 0. Only single-page mode raises layoutDirty, because there the layout
     * is built from initialPage; otherwise the value matters only for the first layout.
     */
    public final void setInitialPage(int pageIndex) {
        if(pageIndex != this.initialPage) {
            this.initialPage = Math.max(0, pageIndex);
            if(this.singlePage) {
                this.layoutDirty = true;
            }
        }
    }

    public final void setInitialScale(float value) {
        // !(value > 0) also catches NaN, so zero, negative and NaN values all fall back to the
        // default.
        if(!(value > 0F)) {
            value = 1F;
        }

        this.initialScale = value;
    }

    public final void setMaxScale(float value) {
        if(!(value > 0F)) {
            value = 4F;
        }

        this.maxScale = value;
        this.renderDirty = true;
    }

    public final void setMinScale(float value) {
        if(!(value > 0F)) {
            value = 1F;
        }

        this.minScale = value;
        this.renderDirty = true;
    }

    public final void setOnEvent(Function1 value) {
        this.eventListener = value;
    }

    public final void setPassword(String value) {
        // An empty password is treated as no password, so switching between "" and null is not a
        // document change.
        if(value != null && value.length() <= 0) {
            value = null;
        }

        if(!Objects.equals(value, this.password)) {
            this.password = value;
            this.documentDirty = true;
        }
    }

    public final void setPath(String value) {
        if(!Objects.equals(value, this.path)) {
            this.path = value;
            this.documentDirty = true;
        }
    }

    public final void setScrollEnabled(boolean value) {
        this.scrollEnabled = value;
    }

    public final void setShowsHorizontalScrollIndicator(boolean value) {
        this.showHorizontalIndicator = value;
        this.renderDirty = true;
    }

    public final void setShowsVerticalScrollIndicator(boolean value) {
        this.showVerticalIndicator = value;
        this.renderDirty = true;
    }

    public final void setSinglePage(boolean enabled) {
        boolean changed = this.singlePage != enabled;
        if(changed) {
            this.singlePage = enabled;
            this.layoutDirty = true;
        }
    }

    public final void setSpacing(int spacing) {
        boolean changed = this.pageSpacing != spacing;
        if(changed) {
            // The change test uses the raw value, but a negative spacing is stored as 0.
            this.pageSpacing = Math.max(0, spacing);
            this.layoutDirty = true;
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The RuntimeException return type exists only so that callers can write throw.
        throw (T) thrown;
    }
}
