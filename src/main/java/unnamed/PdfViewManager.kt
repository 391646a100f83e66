/*
 * The PDF view's host side: creates the view and, after each batch of props, opens a changed
 * document off the main thread, rebuilds a changed layout and redraws changed rendering.
 */
package unnamed

import android.content.Context
import android.util.SizeF
import org.json.JSONObject
import org.wonday.pdf.viewer.PdfiumBridge

class PdfViewManager {
  fun createView(context: Context): PdfView = PdfView(HostContext(context))

  fun onAfterUpdateTransaction(view: PdfView) {
    if (view.documentDirty) {
      view.documentDirty = false
      openDocument(view)
    }
    if (view.layoutDirty) {
      view.layoutDirty = false
      view.rebuildLayout()
    }
    if (view.renderDirty) {
      view.renderDirty = false
      view.invalidate()
    }
  }

  /** Opens on the render thread, ahead of every render; a newer load makes this one stale. */
  private fun openDocument(view: PdfView) {
    val generation = ++view.loadGeneration
    val path = view.path
    val password = view.password
    view.renderExecutor.submit(-200, Runnable {
      val opened = runCatching {
        val handle = PdfiumBridge.nativeOpen(requireNotNull(path) { "No document path" }, password)
        Pair(handle, List(PdfiumBridge.nativeGetPageCount(handle)) { PdfiumBridge.nativeGetPageSize(handle, it) })
      }
      view.mainHandler.post { documentOpened(view, generation, opened) }
    }, "!open")
  }

  private fun documentOpened(view: PdfView, generation: Int, opened: Result<Pair<Long, List<SizeF>>>) {
    if (generation != view.loadGeneration) {
      opened.getOrNull()?.let { view.closeDocument(it.first) }
      return
    }
    val oldHandle = view.documentHandle
    view.documentHandle = opened.getOrNull()?.first ?: 0L
    view.pages = opened.getOrNull()?.second ?: emptyList<SizeF>()
    view.layout = null
    view.lastPage = -1
    if (oldHandle != 0L) {
      view.closeDocument(oldHandle)
    }
    val error = opened.exceptionOrNull()
    if (error == null) {
      view.rebuildLayout()
    } else {
      view.invalidate()
      view.dispatchEvent(JSONObject().put("type", "error").put("message", error.message ?: error.toString()))
    }
  }
}
