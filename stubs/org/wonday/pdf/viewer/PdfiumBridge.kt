/*
 * Stand-in for the native PDF renderer's bridge (Pdfium through JNI), which can't run here. It hands
 * on to Apache PDFBox, so documents are really opened (with their password), measured in points and
 * drawn into the Bitmap. A handle names one open document; 0 is never handed out.
 */
package org.wonday.pdf.viewer

import android.graphics.Bitmap
import android.util.SizeF
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

object PdfiumBridge {
  private class Document(val pdf: PDDocument, val renderer: PDFRenderer)

  private val documents = ConcurrentHashMap<Long, Document>()
  private val nextHandle = AtomicLong(1)

  /** Throws an IOException for a missing or unreadable file and for a wrong password. */
  @JvmStatic
  fun nativeOpen(path: String, password: String?): Long {
    val pdf = Loader.loadPDF(File(path), password ?: "")
    val handle = nextHandle.getAndIncrement()
    documents[handle] = Document(pdf, PDFRenderer(pdf))
    return handle
  }

  @JvmStatic
  fun nativeGetPageCount(handle: Long): Int = document(handle).pdf.numberOfPages

  /** The page's size in points, as it is shown (width and height swap for a page turned 90 degrees). */
  @JvmStatic
  fun nativeGetPageSize(handle: Long, page: Int): SizeF {
    val pdfPage = document(handle).pdf.getPage(page)
    val box = pdfPage.cropBox
    return if (pdfPage.rotation % 180 != 0) SizeF(box.height, box.width) else SizeF(box.width, box.height)
  }

  /**
   * Draws page into bitmap as a window of the page rendered at renderWidth x renderHeight pixels,
   * whose top-left corner lies at (originX, originY) of that rendering.
   */
  @JvmStatic
  fun nativeRender(
    handle: Long, page: Int, bitmap: Bitmap, renderWidth: Int, renderHeight: Int,
    originX: Float, originY: Float, renderAnnotations: Boolean
  ) {
    val document = document(handle)
    val size = nativeGetPageSize(handle, page)
    val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    try {
      graphics.color = Color.WHITE
      graphics.background = Color.WHITE
      graphics.fillRect(0, 0, bitmap.width, bitmap.height)
      graphics.translate(-originX.toDouble(), -originY.toDouble())
      synchronized(document) {
        document.renderer.setAnnotationsFilter { renderAnnotations }
        document.renderer.renderPageToGraphics(page, graphics, renderWidth / size.width, renderHeight / size.height)
      }
    } finally {
      graphics.dispose()
    }
    val pixels = image.getRGB(0, 0, bitmap.width, bitmap.height, null, 0, bitmap.width)
    bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
  }

  @JvmStatic
  fun nativeClose(handle: Long) {
    documents.remove(handle)?.pdf?.close()
  }

  private fun document(handle: Long): Document =
    documents[handle] ?: throw IllegalStateException("No open document for handle $handle")
}
