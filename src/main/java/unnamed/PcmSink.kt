/* What AudioDecoder writes decoded audio with, and the error it reports. */
package unnamed

import java.io.OutputStream
import java.nio.ByteBuffer

class DictationException(val code: String, message: String) : Exception(message)

data class PcmFormat(val sampleRate: Int, val channelCount: Int, val encoding: Int)

/** Gathers bytes in the shared chunk buffer and hands each full chunk on to out. */
class PcmOutputStream(private val chunk: ByteArray, kind: Int, private val out: OutputStream) {
  private var count = 0

  fun write(source: ByteBuffer) {
    while (source.hasRemaining()) {
      val length = minOf(source.remaining(), chunk.size - count)
      source.get(chunk, count, length)
      count += length
      if (count == chunk.size) {
        drain()
      }
    }
  }

  fun flush() {
    drain()
    out.flush()
  }

  /** Drops what is still gathered. */
  fun discard() {
    count = 0
  }

  private fun drain() {
    out.write(chunk, 0, count)
    count = 0
  }
}

/** Writes the decoder's 16-bit samples, as they come, to the raw PCM output. */
class PcmSink(val sampleRate: Int, val channelCount: Int, private val stream: PcmOutputStream) {
  private var closed = false

  fun write(buffer: ByteBuffer) {
    check(!closed) { "PcmSink is closed" }
    stream.write(buffer)
  }

  /** Writes out the last gathered samples; runs on success only. */
  fun finish() {
    stream.flush()
  }

  /** Runs on every exit: samples not yet written out are dropped. */
  fun close() {
    closed = true
    stream.discard()
  }
}
