// Stand-in for the phone's cameras under Robolectric (test scope). Robolectric's own camera
// session drops every request and its ImageReader images have no planes, so these shadows
// (registered in robolectric.properties) deliver frames for real: a repeating request sends YUV_420_888
// frames, about 25 a second, to the ImageReaders that it targets, and a capture sends one JPEG still.
// What the camera shows comes from the images of the folder that the setting "aimc.scene" names,
// in name order, one image per still in turn (the preview shows the one that the next still takes),
// or from a plain generated pattern when no folder is set.
package aimc.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Range
import android.view.Surface
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

object FakeCamera {
  const val SCENE_PROPERTY = "aimc.scene"
  private const val BLOB = 0x21 // the HAL format behind ImageFormat.JPEG
  private const val PRIVATE = 0x22 // IMPLEMENTATION_DEFINED, which every camera lists

  private val yuvSizes = listOf(1920 to 1080, 1280 to 720, 640 to 480, 640 to 360)
  private val jpegSizes = listOf(1920 to 1080, 1280 to 720, 640 to 480)
  private var scenes: List<File> = emptyList()
  @Volatile private var shown = 0
  private val frames = HashMap<String, ByteArray>()
  internal val readers: MutableMap<Surface, FakeImageReader> = Collections.synchronizedMap(WeakHashMap())

  /** Registers back camera "0" (a logical camera over the lenses "2" and "3") and front camera "1". */
  fun install(context: Context, sceneDir: String?) {
    scenes = sceneDir?.let { dir ->
      File(dir).listFiles { f -> f.isFile && f.extension.lowercase() in setOf("jpg", "jpeg", "png", "bmp") }
        ?.sortedBy { it.name }
    } ?: emptyList()
    synchronized(frames) { frames.clear() }
    shown = 0
    val cm = Shadow.extract<FakeCameraManager>(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
    FakeCameraManager.hidden.clear()
    FakeCameraManager.hidden.addAll(listOf("2", "3"))
    cm.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 4.5f, listOf("2", "3")))
    cm.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 2.5f, emptyList()))
    cm.addCamera("2", characteristics(CameraMetadata.LENS_FACING_BACK, 4.5f, emptyList()))
    cm.addCamera("3", characteristics(CameraMetadata.LENS_FACING_BACK, 9f, emptyList()))
  }

  /**
   * Only these keys are set, so any other key, such as SENSOR_ORIENTATION, reads as null, while a
   * real camera device always reports its sensor orientation.
   */
  private fun characteristics(facing: Int, focal: Float, physical: List<String>): CameraCharacteristics {
    val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = Shadow.extract<ShadowCameraCharacteristics>(ch)
    val configs = yuvSizes.map { StreamConfiguration(ImageFormat.YUV_420_888, it.first, it.second, false) } +
      yuvSizes.map { StreamConfiguration(PRIVATE, it.first, it.second, false) } +
      jpegSizes.map { StreamConfiguration(BLOB, it.first, it.second, false) }
    val durations = configs.map { StreamConfigurationDuration(it.format, it.width, it.height, 33_333_333L) }
    val map = StreamConfigurationMap(configs.toTypedArray(), durations.toTypedArray(), durations.toTypedArray(),
      null, null, null, null, null, null, null, null, null, null, null, null, null, null, false)
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
    shadow.set(CameraCharacteristics.LENS_FACING, facing)
    shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
    shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
    var caps = intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
    if (physical.isNotEmpty()) {
      caps += CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
      shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, physical.joinToString("\u0000", postfix = "\u0000").toByteArray())
    }
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps)
    return ch
  }

  private fun scene(index: Int, w: Int, h: Int): BufferedImage {
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    if (scenes.isEmpty()) {
      // the generated pattern: eight colour bars over a grey ramp
      val bars = intArrayOf(0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000)
      for (i in bars.indices) {
        g.color = java.awt.Color(bars[i])
        g.fillRect(i * w / 8, 0, w / 8 + 1, h * 3 / 4)
      }
      for (x in 0 until w) {
        val v = x * 255 / w
        g.color = java.awt.Color(v, v, v)
        g.drawLine(x, h * 3 / 4, x, h)
      }
    } else {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
      g.drawImage(ImageIO.read(scenes[index % scenes.size]), 0, 0, w, h, null)
    }
    g.dispose()
    return out
  }

  /** The scene as NV21 (full-range BT.601 luma plane, then interleaved V and U at half size). */
  private fun nv21(index: Int, w: Int, h: Int): ByteArray = synchronized(frames) {
    frames.getOrPut("$index:$w:$h") {
      val rgb = scene(index, w, h).getRGB(0, 0, w, h, null, 0, w)
      val out = ByteArray(w * h * 3 / 2)
      for (i in 0 until w * h) {
        val p = rgb[i]
        out[i] = (0.299 * (p shr 16 and 255) + 0.587 * (p shr 8 and 255) + 0.114 * (p and 255)).toInt().toByte()
      }
      for (y in 0 until h / 2) for (x in 0 until w / 2) {
        val p = rgb[2 * y * w + 2 * x]
        val r = p shr 16 and 255
        val gg = p shr 8 and 255
        val b = p and 255
        val o = w * h + y * w + 2 * x
        out[o] = (128 + 0.5 * r - 0.418688 * gg - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
        out[o + 1] = (128 - 0.168736 * r - 0.331264 * gg + 0.5 * b).toInt().coerceIn(0, 255).toByte()
      }
      out
    }
  }

  private fun jpeg(index: Int, w: Int, h: Int): ByteArray {
    val bos = ByteArrayOutputStream()
    ImageIO.write(scene(index, w, h), "jpg", bos)
    return bos.toByteArray()
  }

  /** One preview frame to each YUV reader among the targets. */
  internal fun preview(targets: Collection<Surface>) {
    for (s in targets) {
      val r = readers[s] ?: continue
      val w = r.reader.width
      val h = r.reader.height
      if (r.reader.imageFormat == ImageFormat.YUV_420_888) r.deliver(FakeImage.yuv(nv21(shown, w, h), w, h))
    }
  }

  /** A still of the scene shown now to each JPEG reader among the targets; the next scene follows. */
  internal fun still(targets: Collection<Surface>) {
    val index = shown
    for (s in targets) {
      val r = readers[s] ?: continue
      if (r.reader.imageFormat == ImageFormat.JPEG) {
        r.deliver(FakeImage.jpeg(jpeg(index, r.reader.width, r.reader.height), r.reader.width, r.reader.height))
      }
    }
    if (scenes.isNotEmpty()) shown = (index + 1) % scenes.size
  }
}

/** Camera ids of physical lenses stay out of the id list, as on a phone. */
@Implements(CameraManager::class)
class FakeCameraManager : ShadowCameraManager() {
  @Implementation
  override fun getCameraIdList(): Array<String> = super.getCameraIdList().filter { it !in hidden }.toTypedArray()

  companion object {
    val hidden = HashSet<String>()
  }
}

/** Runs the repeating request and the single captures that Robolectric's session drops. */
@Implements(CameraCaptureSessionImpl::class)
class FakeCaptureSession : ShadowCameraCaptureSessionImpl() {
  @Volatile private var repeating: Thread? = null

  /**
   * The listener and handler are never used, so no capture callbacks arrive, and the request's
   * settings, such as its target FPS range, change nothing. The return value is always 1, whereas
   * the real session reports each capture to its listener and returns a new sequence id for every
   * request.
   */
  @Implementation
  override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    val targets = request.targets.toList()
    val t = Thread {
      while (repeating === Thread.currentThread()) {
        FakeCamera.preview(targets)
        try { Thread.sleep(40) } catch (e: InterruptedException) { break }
      }
    }
    repeating = t
    t.isDaemon = true
    t.start()
    return 1
  }

  /**
   * As with the repeating request, the listener gets no callbacks and the sequence id is always 1,
   * and the still is taken on a new thread whatever the request sets.
   */
  @Implementation
  override fun capture(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    val targets = request.targets.toList()
    Thread { FakeCamera.still(targets) }.start()
    return 1
  }

  @Implementation
  override fun close() {
    repeating = null
    super.close()
  }
}

/** An ImageReader whose images carry real planes; it holds at most maxImages images at once. */
@Implements(ImageReader::class)
class FakeImageReader {
  @RealObject lateinit var reader: ImageReader
  private val surface = Surface()
  private val pending = ArrayDeque<FakeImage>()
  private var acquired = 0
  private var closed = false
  private var listener: ImageReader.OnImageAvailableListener? = null
  private var handler: Handler? = null

  /**
   * This is a plain new Surface that only this fake finds again, by identity in
   * FakeCamera.readers. Anything a producer renders into it never reaches the reader, unlike the
   * surface of a real ImageReader.
   */
  @Implementation
  protected fun nativeGetSurface(): Surface {
    FakeCamera.readers[surface] = this
    return surface
  }

  @Implementation
  protected fun setOnImageAvailableListener(l: ImageReader.OnImageAvailableListener?, h: Handler?) {
    synchronized(this) {
      listener = l
      handler = h
    }
  }

  /** Queues an image unless every buffer is taken, and tells the listener. */
  fun deliver(image: FakeImage) {
    val l: ImageReader.OnImageAvailableListener
    val h: Handler?
    synchronized(this) {
      if (closed || acquired + pending.size >= reader.maxImages) return
      pending.addLast(image)
      l = listener ?: return
      h = handler
    }
    if (h == null) l.onImageAvailable(reader) else h.post { l.onImageAvailable(reader) }
  }

  @Implementation
  protected fun acquireNextImage(): Image? = take(false)

  @Implementation
  protected fun acquireLatestImage(): Image? = take(true)

  private fun take(latest: Boolean): Image? = synchronized(this) {
    if (closed) throw IllegalStateException("ImageReader is closed")
    if (pending.isEmpty()) return null
    if (acquired >= reader.maxImages) throw IllegalStateException("maxImages (${reader.maxImages}) has already been acquired")
    if (latest) while (pending.size > 1) pending.removeFirst()
    val img = pending.removeFirst()
    acquired++
    img.onClose = { synchronized(this) { acquired-- } }
    img
  }

  @Implementation
  protected fun close() {
    synchronized(this) {
      closed = true
      pending.clear()
      listener = null
    }
    FakeCamera.readers.remove(surface)
  }
}

class FakeImage private constructor(
  private val fmt: Int,
  private val w: Int,
  private val h: Int,
  private val planes: Array<Plane>,
) : Image() {
  private val stamp = System.nanoTime()
  private var open = true
  internal var onClose: (() -> Unit)? = null

  override fun getFormat() = fmt
  override fun getWidth() = w
  override fun getHeight() = h
  override fun getTimestamp() = stamp
  override fun getTransform() = 0
  override fun getScalingMode() = 0
  override fun getPlanes(): Array<Plane> {
    check(open) { "Image is already closed" }
    return planes
  }

  override fun close() {
    if (open) {
      open = false
      onClose?.invoke()
    }
  }

  private class FakePlane(private val buf: ByteBuffer, private val row: Int, private val pixel: Int) : Plane() {
    override fun getRowStride() = row
    override fun getPixelStride() = pixel
    override fun getBuffer(): ByteBuffer = buf
  }

  companion object {
    private fun slice(a: ByteArray, off: Int, len: Int) = ByteBuffer.wrap(a, off, len).slice().asReadOnlyBuffer()

    /** Planes over NV21 memory, as many phones lay out YUV_420_888: V and U interleaved, V first. */
    fun yuv(nv21: ByteArray, w: Int, h: Int): FakeImage {
      val y = w * h
      val c = y / 2
      return FakeImage(ImageFormat.YUV_420_888, w, h, arrayOf(
        FakePlane(slice(nv21, 0, y), w, 1),
        FakePlane(slice(nv21, y + 1, c - 1), w, 2),
        FakePlane(slice(nv21, y, c - 1), w, 2)))
    }

    fun jpeg(data: ByteArray, w: Int, h: Int) =
      FakeImage(ImageFormat.JPEG, w, h, arrayOf(FakePlane(ByteBuffer.wrap(data), 0, 0)))
  }
}
