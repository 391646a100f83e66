/*
 * Checks AudioDecoder.processRecordingUri against Robolectric's fake media extractor and codec.
 * record registers a one-track, 16 kHz mono recording and a decoder whose Codec decides how each
 * input becomes output. errorOf runs the decoder with an empty callback and turns the
 * DictationException it throws into code and message. tearDown resets both fakes; it is also
 * called between cases inside a test so each recording starts fresh.
 */
package unnamed

import android.media.AudioFormat
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioDecoderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val uri = "file:///recording.m4a"

  @After
  fun tearDown() {
    ShadowMediaExtractor.reset()
    ShadowMediaCodec.clearCodecs()
  }

  /** The host's part: a recording of one track, and a decoder that turns each input into output as the codec says. */
  private fun record(samples: ByteArray, mime: String = "audio/mp4a-latm", durationUs: Long? = null, codec: ShadowMediaCodec.CodecConfig.Codec = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }) {
    val format = MediaFormat.createAudioFormat(mime, 16000, 1)
    // The duration is set only when given, so the default recording has none.
    durationUs?.let { format.setLong(MediaFormat.KEY_DURATION, it) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, Uri.parse(uri), null), format, samples)
    // Both buffer sizes are 4096 bytes.
    ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(4096, 4096, codec))
  }

  /**
   * Any exception that is not a DictationException fails the cast and so fails the test.
   */
  private fun errorOf(): String? = runCatching { runBlocking { AudioDecoder.processRecordingUri(context, uri) { } } }
    .exceptionOrNull()?.let { (it as DictationException).code + ": " + it.message }

  @Test
  fun decodesARecordingToATemporaryPcmFile() {
    // Several buffers' worth of bytes, which the default codec copies unchanged.
    val samples = ByteArray(20002) { (it * 7).toByte() }
    record(samples)
    var file: File? = null
    // The callback receives the temporary PCM file, and what it returns becomes the result.
    val bytes = runBlocking { AudioDecoder.processRecordingUri(context, uri) { file = it; it.readBytes() } }
    assertArrayEquals(samples, bytes)
    // The temporary file is deleted once the callback returns.
    assertFalse(file!!.exists())
  }

  @Test
  fun failuresComeOutAsIncompleteAudio() {
    record(ByteArray(8), mime = "video/avc")
    // A video track gives the no-audio-track error.
    assertEquals("incomplete-audio: The recording has no audio track.", errorOf())
    tearDown()
    record(ByteArray(0))
    // A track with no samples at all.
    assertEquals("incomplete-audio: The recording did not contain complete audio samples.", errorOf())
    tearDown()
    // This codec emits at most one byte per input buffer, which the decoder reports as incomplete
    // samples.
    record(ByteArray(4)) { input, output -> if (input.hasRemaining()) output.put(input.get()) }
    assertEquals("incomplete-audio: The recording did not contain complete audio samples.", errorOf())
    tearDown()
    // The 50 ms sleep per buffer, together with the given duration, ends in the did-not-finish
    // error.
    record(ByteArray(4), durationUs = -29_990_000L) { input, output -> Thread.sleep(50); output.put(input) }
    assertEquals("incomplete-audio: Audio decoding did not finish the recording. Retry dictation.", errorOf())
    tearDown()
    record(ByteArray(4), codec = object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
        output.put(input)
      }

      override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
        // Reporting float PCM at configure time trips the 16-bit check.
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT)
      }
    })
    assertEquals("incomplete-audio: The decoder did not provide 16-bit audio.", errorOf())
  }
}
