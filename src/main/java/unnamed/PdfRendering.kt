/*
 * PdfView's render side: the bitmap cache, the render queue with its one background thread, and the
 * tasks that render pages and tiles or close a document through the native bridge.
 */
package unnamed

import android.graphics.Bitmap
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.wonday.pdf.viewer.PdfiumBridge

class CacheSizer(kind: Int) {
  fun sizeOf(key: String, bitmap: Bitmap): Long = bitmap.allocationByteCount.toLong()
}

/** Told of each bitmap that leaves the cache: its record goes, and a visible one is drawn again. */
class CacheCallback(kind: Int, private val view: PdfView) {
  fun onRemoved(key: String, bitmap: Bitmap) {
    view.stateHolder.remove(key)
    if (key in view.bitmapCache.visibleKeys) {
      view.invalidate()
    }
  }
}

/** Lets a trim evict only the entries that the last frame did not want. */
object CacheTrimFilter {
  fun canEvict(cache: BitmapCache, key: String): Boolean = key !in cache.visibleKeys
}

/** The generation of the render behind each cached key. */
class StateHolder(kind: Int) : HashMap<String, Int>()

/** Least recently used bitmaps by key, held to maxSize bytes. */
class BitmapCache(@JvmField val maxSize: Long, private val sizer: CacheSizer, private val callback: CacheCallback) {
  @JvmField val entries = LinkedHashMap<String, Bitmap>(16, 0.75F, true)
  @JvmField var visibleKeys: Set<String> = emptySet()
  var size = 0L
    private set

  fun put(key: String, bitmap: Bitmap) {
    entries.put(key, bitmap)?.let { removed(key, it) }
    size += sizer.sizeOf(key, bitmap)
    trimToSize(maxSize, CacheTrimFilter)
  }

  fun clear() {
    val all = ArrayList(entries.entries)
    entries.clear()
    for (entry in all) {
      removed(entry.key, entry.value)
    }
  }

  /** Evicts the least recently used entries that filter allows until size is at most target. */
  fun trimToSize(target: Long, filter: CacheTrimFilter) {
    val iterator = entries.entries.iterator()
    while (size > target && iterator.hasNext()) {
      val entry = iterator.next()
      if (filter.canEvict(this, entry.key)) {
        iterator.remove()
        removed(entry.key, entry.value)
      }
    }
  }

  private fun removed(key: String, bitmap: Bitmap) {
    size -= sizer.sizeOf(key, bitmap)
    callback.onRemoved(key, bitmap)
  }
}

/**
 * One background thread that runs queued tasks, lowest priority value first (then oldest first),
 * with one task per key: a new task under a queued key replaces it.
 */
class RenderExecutor(name: String) {
  class QueuedTask(val priority: Int, val sequence: Long, val task: Runnable)

  @JvmField val lock = ReentrantLock()
  @JvmField val pendingTasks = HashMap<String, QueuedTask>()
  private val available = lock.newCondition()
  private var sequence = 0L
  private val thread = Thread(::runTasks, name).apply {
    isDaemon = true
    start()
  }

  /** Returns false, queuing nothing, once the thread has stopped. */
  fun submit(priority: Int, task: Runnable, key: String): Boolean = lock.withLock {
    if (!thread.isAlive) {
      return false
    }
    pendingTasks[key] = QueuedTask(priority, sequence++, task)
    available.signal()
    true
  }

  private fun runTasks() {
    while (true) {
      val task = lock.withLock {
        while (pendingTasks.isEmpty()) {
          available.await()
        }
        val next = pendingTasks.entries.minWith(compareBy({ it.value.priority }, { it.value.sequence }))
        pendingTasks.remove(next.key)
        next.value.task
      }
      task.run()
    }
  }
}

/**
 * Renders a width x height window at (originX, originY) of the page rendered at renderWidth x
 * renderHeight, off the main thread. Back on the main thread, a render of the current generation
 * goes into the cache (or, when it failed, its page is left out of later requests) and the view is
 * drawn again; one of an older generation is dropped.
 */
class RenderTask(
  private val view: PdfView, private val width: Int, private val height: Int, private val documentHandle: Long,
  private val page: Int, private val renderWidth: Int, private val renderHeight: Int, private val originX: Float,
  private val originY: Float, private val annotations: Boolean, private val generation: Int, private val key: String
) : Runnable {
  override fun run() {
    val bitmap = try {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        PdfiumBridge.nativeRender(documentHandle, page, it, renderWidth, renderHeight, originX, originY, annotations)
      }
    } catch (e: Exception) {
      Log.w("PdfView", "Rendering $key of page $page failed", e)
      null
    }
    view.mainHandler.post {
      if (generation == view.renderGeneration) {
        if (bitmap == null) {
          view.pendingPages.add(page)
        } else {
          view.bitmapCache.put(key, bitmap)
          view.stateHolder[key] = generation
        }
        view.invalidate()
      }
    }
  }
}

class CloseDocumentTask(private val documentHandle: Long, kind: Int) : Runnable {
  override fun run() {
    PdfiumBridge.nativeClose(documentHandle)
  }
}
