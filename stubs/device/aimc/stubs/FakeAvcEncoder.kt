// Stand-in for the phone's H.264 encoder under Robolectric (test scope). Registered with
// ShadowMediaCodec.addEncoder("video/avc", ...), it hands each NV12 input frame to the pure-Java
// encoder of org.jcodec:jcodec, puts SPS and PPS into the output format's csd-0 and csd-1 and emits
// each frame without them, as a phone's encoder does. Like some phones, it takes no input surface
// (createInputSurface throws) and reports NV12 as its input layout; a sync-frame request or a new
// bitrate (setParameters) makes the next frame an IDR.
package aimc.stubs

import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.encode.H264FixedRateControl
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/**
 * One object holds the configuration and the encoder for every codec created, so two AVC encoders
 * configured at once share their size, rates and state, unlike MediaCodec, where each instance is
 * independent.
 */
object FakeAvcEncoder : ShadowMediaCodec.CodecConfig.Codec {
  private const val MAX_FRAME = 1920 * 1080 * 3 / 2

  @Volatile private var width = 0
  @Volatile private var height = 0
  @Volatile private var fps = 25
  @Volatile private var gop = 50
  @Volatile private var bitrate = 2_000_000
  @Volatile private var restart = true
  private var encoder: H264Encoder? = null
  private var out = ByteBuffer.allocate(MAX_FRAME)

  fun install() {
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME, this))
  }

  override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
    width = format.getInteger(MediaFormat.KEY_WIDTH)
    height = format.getInteger(MediaFormat.KEY_HEIGHT)
    // A missing frame rate, bitrate or key-frame interval falls back to a default here, while the
    // platform lists these keys as required when a video encoder is configured.
    fps = format.getInteger(MediaFormat.KEY_FRAME_RATE, 25)
    bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
    val interval = if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) format.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL) else 1f
    gop = maxOf(1, (interval * fps).toInt())
    restart = true
    // SPS and PPS of this configuration, from the first frame of a throwaway encoder
    val nals = nals(newEncoder().encodeFrame(Picture.create(width, height, ColorSpace.YUV420J), ByteBuffer.allocate(MAX_FRAME)).data)
    format.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(nals.first { it[0].toInt() and 0x1f == 7 })))
    format.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(nals.first { it[0].toInt() and 0x1f == 8 })))
  }

  /** Encodes one NV12 frame; the output holds its slice NALs with start codes. */
  override fun process(input: ByteBuffer, output: ByteBuffer) {
    val w = width
    val h = height
    if (input.remaining() < w * h * 3 / 2) return
    var enc = encoder
    if (enc == null || restart) {
      restart = false
      enc = newEncoder()
      encoder = enc
    }
    val pic = Picture.create(w, h, ColorSpace.YUV420J)
    val y = pic.getPlaneData(0)
    val u = pic.getPlaneData(1)
    val v = pic.getPlaneData(2)
    val base = input.position()
    for (i in 0 until w * h) y[i] = ((input.get(base + i).toInt() and 0xff) - 128).toByte()
    for (i in 0 until w * h / 4) {
      u[i] = ((input.get(base + w * h + 2 * i).toInt() and 0xff) - 128).toByte()
      v[i] = ((input.get(base + w * h + 2 * i + 1).toInt() and 0xff) - 128).toByte()
    }
    out.clear()
    for (nal in nals(enc.encodeFrame(pic, out).data)) {
      val t = nal[0].toInt() and 0x1f
      if (t != 7 && t != 8) output.put(annexB(nal))
    }
  }

  private fun newEncoder(): H264Encoder {
    val mbs = ((width + 15) / 16) * ((height + 15) / 16)
    val enc = H264Encoder(H264FixedRateControl(maxOf(16, bitrate / fps / mbs)))
    enc.keyInterval = gop
    return enc
  }

  /** setParameters of the running encoder: a new bitrate or a sync-frame request restarts it. */
  fun setParameters(keys: Array<String>, values: Array<Any>) {
    // Only the bitrate and sync-frame keys have an effect; any other parameter, such as
    // PARAMETER_KEY_SUSPEND, is ignored here, unlike MediaCodec, which acts on it.
    for ((i, k) in keys.withIndex()) {
      if (k == MediaCodec.PARAMETER_KEY_VIDEO_BITRATE) bitrate = (values[i] as Number).toInt()
      if (k == MediaCodec.PARAMETER_KEY_VIDEO_BITRATE || k == MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME) restart = true
    }
  }

  private fun annexB(nal: ByteArray) = byteArrayOf(0, 0, 0, 1) + nal

  /** The NAL units of an Annex-B stream, without start codes. */
  private fun nals(data: ByteBuffer): List<ByteArray> {
    val b = ByteArray(data.remaining())
    data.get(b)
    val starts = ArrayList<Int>()
    var i = 0
    while (i + 2 < b.size) {
      if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
        starts.add(i + 3)
        i += 3
      } else {
        i++
      }
    }
    return starts.mapIndexed { k, s ->
      var e = if (k + 1 < starts.size) starts[k + 1] - 3 else b.size
      while (e > s && b[e - 1].toInt() == 0) e--
      b.copyOfRange(s, e)
    }
  }
}

/** MediaCodec as the phone's codecs behave beside FakeAvcEncoder. */
@Implements(MediaCodec::class)
class FakeMediaCodec : ShadowMediaCodec() {
  @Implementation
  protected fun createInputSurface(): Surface = throw IllegalStateException("this encoder takes no input surface")

  @Implementation
  protected fun setParameters(keys: Array<String>, values: Array<Any>) = FakeAvcEncoder.setParameters(keys, values)

  @Implementation
  override fun getInputFormat(): MediaFormat {
    val f = super.getInputFormat()
    if (f.containsKey(MediaFormat.KEY_COLOR_FORMAT) &&
      f.getInteger(MediaFormat.KEY_COLOR_FORMAT) == CodecCapabilities.COLOR_FormatYUV420Flexible) {
      f.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
    }
    return f
  }
}
