/*
 * Decodes a recorded audio URI into a temporary raw 16-bit PCM file, passes that file to a
 * caller-supplied block, and deletes it afterwards. MediaExtractor picks the first audio track,
 * and a MediaCodec decoder runs under a timeout based on the track's duration. runDecodeLoop feeds
 * compressed samples in and drains PCM into a PcmSink. Every failure surfaces as a
 * DictationException with the code "incomplete-audio".
 */
package unnamed

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import java.io.BufferedOutputStream
import java.io.File
import java.nio.ByteOrder
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal object AudioDecoder {
  /**
   * The file exists only while block runs and is deleted in the finally, so block must finish
   * using it before returning.
   */
  internal suspend fun <T> processRecordingUri(context: Context, uri: String, block: suspend (File) -> T): T {
    val pcmFile = File.createTempFile("dictation-", ".pcm", context.cacheDir)
    try {
      try {
        decodeUriToPcmFile(context, Uri.parse(uri), pcmFile)
      } catch (error: TimeoutCancellationException) {
        // A decoding timeout becomes a dictation error instead of propagating as a coroutine
        // cancellation.
        throw DictationException("incomplete-audio", "Audio decoding did not finish the recording. Retry dictation.")
      }
      // Each 16-bit sample takes two bytes, so an empty file or an odd byte count means decoding
      // stopped mid-sample.
      if (pcmFile.length() <= 0 || pcmFile.length() % 2L != 0L) {
        throw DictationException("incomplete-audio", "The recording did not contain complete audio samples.")
      }
      return block(pcmFile)
    } finally {
      pcmFile.delete()
    }
  }

  private suspend fun decodeUriToPcmFile(context: Context, uri: Uri, output: File) {
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(context, uri, null)
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw DictationException("incomplete-audio", "The recording has no audio track.")

      extractor.selectTrack(track)
      val format = extractor.getTrackFormat(track)
      // KEY_DURATION is in microseconds, so 90,000,000 becomes 90,000 ms and gives a 120,000 ms
      // timeout, while a missing duration allows only 30,000 ms.
      val durationMs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
        format.getLong(MediaFormat.KEY_DURATION) / 1_000L
      } else {
        0L
      }
      // Allow the track's duration plus 30 seconds before giving up on decoding.
      withTimeout(durationMs + 30_000L) {
        decodeAudioToPcm(extractor, format, output)
      }
    } finally {
      extractor.release()
    }
  }

  private suspend fun decodeAudioToPcm(extractor: MediaExtractor, format: MediaFormat, output: File) {
    // Requests 16-bit output before configure, and checkPcmFormat later rejects any other encoding
    // the decoder actually reports.
    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
    val mimeType = requireNotNull(format.getString(MediaFormat.KEY_MIME))
    val codec = MediaCodec.createDecoderByType(mimeType)
    try {
      codec.configure(format, null, null, 0)
      codec.start()
      try {
        BufferedOutputStream(output.outputStream(), 8192).use { raw ->
          runDecodeLoop(codec, extractor, raw)
        }
      } finally {
        codec.stop()
      }
    } finally {
      codec.release()
    }
  }

  private suspend fun runDecodeLoop(codec: MediaCodec, extractor: MediaExtractor, raw: BufferedOutputStream) {
    val pcmChunk = ByteArray(8192)
    val bufferInfo = MediaCodec.BufferInfo()
    var pcmFormat: PcmFormat? = null
    var sink: PcmSink? = null
    var inputDone = false
    var outputDone = false

    try {
      while (!outputDone) {
        currentCoroutineContext().ensureActive()
        if (!inputDone) {
          // Both dequeue calls wait at most 10,000 microseconds, so the loop keeps reaching
          // ensureActive and notices cancellation.
          val inputIndex = codec.dequeueInputBuffer(10_000L)
          if (inputIndex >= 0) {
            val inputBuffer = requireNotNull(codec.getInputBuffer(inputIndex))
            val size = extractor.readSampleData(inputBuffer, 0)
            if (size < 0) {
              // An empty buffer flagged end-of-stream tells the decoder no more input follows,
              // letting it flush its remaining output.
              codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }

        // Other negative codes, such as try-again-later, match no branch and simply repeat the
        // loop.
        when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000L)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            pcmFormat = checkPcmFormat(codec.outputFormat, pcmFormat)
            if (sink == null) {
              // The sink is built once, from the first reported format, and wraps the shared
              // pcmChunk buffer.
              sink = PcmSink(pcmFormat.sampleRate, pcmFormat.channelCount, PcmOutputStream(pcmChunk, 8, raw))
            }
          }
          in 0..Int.MAX_VALUE -> {
            requireNotNull(sink).let {
              drainOutputBuffer(codec, outputIndex, bufferInfo, it)
            }
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              outputDone = true
            }
          }
        }
      }
      // The loop ends only on output end-of-stream, and if that arrives before the extractor ran
      // out, samples were lost.
      if (!inputDone) {
        throw DictationException("incomplete-audio", "Audio decoding ended before reading the complete recording.")
      }
      // finish runs only on success, while close in the finally runs on every exit.
      sink?.finish()
    } finally {
      sink?.close()
    }
  }

  private fun checkPcmFormat(format: MediaFormat, current: PcmFormat?): PcmFormat {
    val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
      format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    } else {
      AudioFormat.ENCODING_PCM_16BIT
    }
    if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
      throw DictationException("incomplete-audio", "The decoder did not provide 16-bit audio.")
    }
    val next = PcmFormat(
      format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
      format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
      encoding
    )
    // The first call has no current format, and any later notice must match sample rate, channel
    // count and encoding exactly.
    if (current != null && current != next) {
      throw DictationException("incomplete-audio", "The recording changed audio format while decoding.")
    }
    return next
  }

  private fun drainOutputBuffer(
    codec: MediaCodec,
    outputIndex: Int,
    bufferInfo: MediaCodec.BufferInfo,
    sink: PcmSink
  ) {
    try {
      // Empty and codec-config buffers carry no PCM, but the finally still returns them to the
      // codec.
      if (bufferInfo.size <= 0 || (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
        return
      }
      sink.write(
        requireNotNull(codec.getOutputBuffer(outputIndex)).apply {
          position(bufferInfo.offset)
          limit(bufferInfo.offset + bufferInfo.size)
          order(ByteOrder.nativeOrder())
        }
      )
    } finally {
      // The buffer is released without rendering even when writing throws, so the codec always
      // gets its output buffer back.
      codec.releaseOutputBuffer(outputIndex, false)
    }
  }
}

/** Reads the action parameters and the optional checked state carried by an action callback bundle. */
fun actionParametersFromBundle(bundle: Bundle): ActionParameters {
  val extras = requireNotNull(bundle.getBundle("ActionCallbackBroadcastReceiver:parameters")) {
    "The intent must contain a parameters bundle using extra: ActionCallbackBroadcastReceiver:parameters"
  }
  val parameters = ActionParameters(linkedMapOf<ActionParameterKey, Any>())
  for (key in extras.keySet()) {
    val value = extras.get(key)
    if (value == null) {
      parameters.values.remove(ActionParameterKey(key))
    } else {
      parameters.values[ActionParameterKey(key)] = value
    }
  }
  // The checked flag is added only when the bundle carries it, under the key CheckedState.key.
  if (bundle.containsKey("android.widget.extra.CHECKED")) {
    parameters.values[CheckedState.key] = bundle.getBoolean("android.widget.extra.CHECKED")
  }
  return parameters
}
