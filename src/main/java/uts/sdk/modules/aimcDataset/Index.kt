/*
 * Implements a camera dataset and chessboard-calibration module on top of Camera2 and OpenCV, with
 * all state held in top-level globals. startPreview opens a camera and starts two threads. Preview
 * YUV frames pass through latestImage to framePump, which builds NV21 into nv21Buf and snapshots
 * it into previewSnap. previewLoop turns that snapshot into lastJpeg, and getStatus hands it to
 * the host as base64. takeStillPhoto feeds both the dataset capture path and the calibration
 * capture path, and each of those records its results as JSON lines in a metadata.jsonl file.
 * Calibration detection jobs go through calibQueue to a single worker thread, and calibComputeRun
 * solves the intrinsics into result.json.
 */
package uts.sdk.modules.aimcDataset

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.StatFs
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.Surface

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.div
import io.dcloud.uts.parseFloat
import io.dcloud.uts.replace

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import org.opencv.android.OpenCVLoader
import org.opencv.calib3d.Calib3d
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.MatOfPoint3f
import org.opencv.core.Point3
import org.opencv.core.TermCriteria
import org.opencv.core.Size as CvSize
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

// —— 状态机字面量 ——
val STATE_IDLE = "idle"
/**
 * The three state strings are the only values assigned to state. startPreview moves it to
 * previewing or error, and stopPreview always moves it back to idle.
 */
val STATE_PREVIEWING = "previewing"
val STATE_ERROR = "error"

/**
 * Reported to the host by getStatus. It is not consulted to decide whether the camera is open;
 * running and closed play that role.
 */
var state: String = STATE_IDLE
/**
 * Holds the reason for the last startPreview failure. It is cleared at the start of each
 * startPreview and by a successful stopPreview, and reported by getStatus.
 */
var errDetail: String = ""

// —— Camera2 全局句柄 ——
var cameraThread: HandlerThread? = null
/**
 * Looper handler of cameraThread. The device-open callback, the session callback, both ImageReader
 * listeners and the capture requests all run on this one thread.
 */
var cameraHandler: Handler? = null
var cameraDevice: CameraDevice? = null
var captureSession: CameraCaptureSession? = null
var previewReader: ImageReader? = null   // 流水帧 YUV，喂最新帧
var stillReader: ImageReader? = null     // 拍照 JPEG

var running = AtomicBoolean(false)       // 线程生命周期标志
var closed = AtomicBoolean(true)         // 是否已关闭（需重开）
var sessionLock = ReentrantLock()        // 串行化 开/关

// —— 配置 ——
var cfgCameraId = ""
/**
 * These defaults are replaced by pickPreviewSize before any buffer is sized. The NV21 buffers, the
 * YuvImage encoder and the hint check all assume this exact size.
 */
var cfgWidth = 1280
var cfgHeight = 720
/**
 * Stay 0 until pickStillSize succeeds. calibStart records them as resW/resH only while the camera
 * is running.
 */
var stillWidth = 0
var stillHeight = 0

// —— 序号 ——
var seqCounter = 0

// —— 预览 JPEG 输出 ——
var latestImage: Image? = null           // 待消费的最新帧（由帧线程取走重组）
var previewPending = AtomicBoolean(false) // 帧线程已产出 snap，待预览线程编码
var imgLock = ReentrantLock()            // 保护 latestImage / lastJpeg / previewSnap
var nv21Buf: ByteArray? = null           // 帧线程重组 YUV420→NV21（缓冲跨帧复用）
var previewSnap: ByteArray? = null       // 帧线程每 100ms 把最新 NV21 拷贝过来（解耦编码）
var lastJpeg: ByteArray? = null          // 预览线程编码出的 JPEG 字节
var lastJpegAtMs = 0L                    // lastJpeg 对应的时间戳（比对判断是否有新帧）
var lastEncodedAtMs = 0L                 // getStatus 上次已 base64 编码给宿主的时间戳
var lastFrameAtMs = 0L

// —— 拍照一次性状态 ——
var captureLatch: CountDownLatch? = null
/**
 * Per-shot results of takeStillPhoto. They are reset before each request, so only values set
 * during the current wait are reported.
 */
var captureOk = false
var captureDetail = ""
var captureW = 0
var captureH = 0
var captureTargetFile: File? = null

var captureLock = ReentrantLock()        // 串行化拍照

/**
 * Only used to make the four-digit suffix of new dataset and calibration ids.
 */
var rand = Random()

// —— 调试 ——
var dbgLastLogMs = 0L

// —— 标定状态 ——
var calibActiveId = ""                   // 当前活动标定会话
var calibHint = false                    // 预览帧实时角点命中
/**
 * Set after every completed hint check. getStatus treats a hint older than 1500 ms as false, so a
 * stale positive disappears once checks stop.
 */
var calibHintAtMs = 0L
var calibBusy = false                    // 后台检测队列处理中
var calibComputing = false               // 标定计算进行中
/**
 * Moves through 0–70 during corner detection, then 75 before and 88 after calibrateCamera, and 100
 * once result.json is written.
 */
var calibProgress = 0
var calibMsg = ""
/**
 * Polled only between images in the detection loop of calibComputeRun, so it cannot interrupt
 * calibrateCamera itself.
 */
var calibComputeCancel = false
/**
 * Counts images of the active session, including ones still queued for detection. calibImgDetected
 * grows as the worker finds boards.
 */
var calibImgTotal = 0
var calibImgDetected = 0
var calibQueue = LinkedList<String>()    // 待检测任务：sessionId \t 路径 \t 宽 \t 高
var calibQLock = ReentrantLock()
var calibMetaLock = ReentrantLock()      // 串行化标定 metadata 的追加与重写
/**
 * Guards ensureCalibThread so that only one worker loop is started. The worker never exits, so the
 * flag never goes back to false.
 */
var calibThreadOn = false
var hintBuf: ByteArray? = null           // 实时检测用的灰度缓冲
/**
 * Set only after a successful OpenCVLoader.initLocal. A failed attempt is retried on the next
 * cvReady call.
 */
var cvInited = false

// ═══════════════════════ 辅助：宿主环境 ═══════════════════════

// 拿 Application Context，取不到时退用当前 Activity。
fun appCtx(): Context? {
  // Each lookup has its own try, so an exception while reading appContext still lets the Activity
  // fallback run. It returns null only when both fail.
  try {
    var ctx: Context? = UTSAndroid.appContext
    if (ctx != null) return ctx
  } catch (e: Throwable) {}
  try {
    return UTSAndroid.uniActivity
  } catch (e: Throwable) {
    return null
  }
}

/**
 * Wall-clock milliseconds. It is used both for stored timestamps and for all throttle comparisons
 * (100 ms snaps, 3 s logs, 1.5 s hints).
 */
fun nowMs(): Long = System.currentTimeMillis()

// 时间戳 yyyyMMdd_HHmmss（用于生成目录 id）。
fun tsDir(): String {
  // Locale.US keeps the digits ASCII, so the result passes validDsId. The resolution is one
  // second, so ids created in the same second differ only by their random suffix.
  var fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
  return fmt.format(Date(nowMs()))
}

// 5 位序号补零。
fun pad5(n: Int): String {
  // Left-pads with zeros to at least five characters. For example, 42 becomes "00042", while
  // 123456 stays six characters because nothing is truncated.
  var s = "" + n
  while (s.length < 5) {
    s = "0" + s
  }
  return s
}

// JSON 字符串转义（反斜杠、引号；换行/回车/制表替换为空格）。
fun jsonEscape(s: String): String {
  // Backslashes are doubled first. If quotes were escaped first, the backslash added before each
  // quote would be doubled again. For example, a"b\c becomes a\"b\\c.
  var t = s.replace("\\", "\\\\")
  t = t.replace("\"", "\\\"")
  t = t.replace("\n", " ")
  t = t.replace("\r", " ")
  t = t.replace("\t", " ")
  return t
}

// 字节换 MB（保留两位小数）。
fun humanMB(bytes: Long): Number {
  // Divides by 1,048,576 and rounds to hundredths. For example, 1,572,864 bytes is 1.5 MB, which
  // becomes 150 hundredths and then 1.5.
  var mb = bytes / (1024.0 * 1024.0)
  return Math.round(mb * 100) / 100
}

// ═══════════════════════ 辅助：存储 / 元数据 ═══════════════════════

// 数据集根目录 datasets/（优先 getExternalFilesDir，退用 getFilesDir）。
fun datasetsRoot(): File? {
  // Creates datasets/ on first use. The mkdirs result is not checked, so a directory that cannot
  // be created still comes back as a File.
  var ctx = appCtx()
  if (ctx == null) return null
  var base = ctx.getExternalFilesDir(null)
  if (base == null) base = ctx.filesDir
  if (base == null) return null
  var root = File(base, "datasets")
  if (!root.exists()) root.mkdirs()
  return root
}

// 校验数据集 id 形（防路径逃逸；仅 a-zA-Z0-9_-）。
fun validDsId(id: String): Boolean {
  // Every character must be an ASCII letter, a digit, '_' or '-'. That rules out '/', '.' and
  // '..', so the id can only name a direct child of the root. An empty id is rejected.
  if (id.length == 0) return false
  var i = 0
  while (i < id.length) {
    var c = id.charCodeAt(i)
    if (c == null) return false
    var ch = c.toInt()
    if (!(ch in 97..122) && !(ch in 65..90) && !(ch in 48..57) && ch != 95 && ch != 45) {
      return false
    }
    i = i + 1
  }
  return true
}

// 拿某数据集目录 datasets/<id>/（非法 id → null）。
fun dsDir(id: String): File? {
  // Only validates the id and builds the path. Callers check exists() themselves, because creating
  // a dataset needs a path that does not exist yet.
  var root = datasetsRoot()
  if (root == null) return null
  if (!validDsId(id)) return null
  return File(root, id)
}

// 读文件首行（metadata 首行即 meta 对象）。
fun readFirstLine(f: File): String {
  // Returns "" for a missing file, an empty file or any read error. Callers treat "" as meaning
  // "no metadata".
  var br: BufferedReader? = null
  try {
    br = BufferedReader(InputStreamReader(FileInputStream(f), "UTF-8"))
    var line = br.readLine()
    if (line == null) return ""
    return line
  } catch (e: Throwable) {
    return ""
  } finally {
    try { if (br != null) br.close() } catch (e: Throwable) {}
  }
}

// 读文件全部行。
fun readAllLines(f: File): ArrayList<String> {
  // Errors are swallowed. The list holds whatever was read before the failure, and is empty if the
  // file could not be opened.
  var out = ArrayList<String>()
  try {
    var br = BufferedReader(InputStreamReader(FileInputStream(f), "UTF-8"))
    try {
      var line: String? = br.readLine()
      while (line != null) {
        out.add(line)
        line = br.readLine()
      }
    } finally {
      try { br.close() } catch (e: Throwable) {}
    }
  } catch (e: Throwable) {}
  return out
}

// 追加一行到文件（append；目录须已存在）。
fun appendLine(f: File, line: String): Boolean {
  // Opens the file in append mode, then writes and closes it for every single line. A false result
  // means the open or the write threw, for example because the parent directory is missing.
  try {
    var bw = BufferedWriter(OutputStreamWriter(FileOutputStream(f, true), "UTF-8"))
    try {
      bw.write(line)
      bw.newLine()
      bw.flush()
    } finally {
      try { bw.close() } catch (e: Throwable) {}
    }
    return true
  } catch (e: Throwable) {
    return false
  }
}

// 递归算目录字节大小。
fun dirSizeBytes(d: File): Long {
  // Directories are summed recursively and files add their length(). An unreadable directory
  // (listFiles null) contributes 0.
  var files = d.listFiles()
  if (files == null) return 0L
  var sum = 0L
  var i = 0
  while (i < files.size) {
    var f = files[i]
    sum = sum + (if (f.isDirectory) dirSizeBytes(f) else f.length())
    i = i + 1
  }
  return sum
}

// 数目录下文件个数（不递归）。
fun countFiles(d: File): Int {
  // Counts only regular files directly inside d, so subdirectories are ignored. It returns 0 when
  // d is missing.
  var files = d.listFiles()
  if (files == null) return 0
  var count = 0
  var i = 0
  while (i < files.size) {
    if (files[i].isFile) count = count + 1
    i = i + 1
  }
  return count
}

// 递归删目录。返回是否完全删净。
fun deleteRecursive(d: File): Boolean {
  // Child delete results are not checked. The return value is d.delete(), which fails when any
  // child is still present, so one leftover file anywhere gives false for the whole tree.
  if (d.isDirectory) {
    var files = d.listFiles()
    if (files != null) {
      var i = 0
      while (i < files.size) {
        deleteRecursive(files[i])
        i = i + 1
      }
    }
  }
  return d.delete()
}

// 数据集媒体子目录（video → videos，其余 → images）。
fun mediaSubDir(dir: File, type: String): File {
  // Must match the subdirectory that datasetCreate makes for each type. Detection and segmentation
  // datasets both use images/.
  return File(dir, if (type == "video") "videos" else "images")
}

// ═══════════════════════ 辅助：相机能力 ═══════════════════════

// LENS_FACING → "back"/"front"/"external"（取不到为 "unknown"）。
fun facingName(ch: CameraCharacteristics): String {
  // Any LENS_FACING value other than back or front is reported as "external". Both a missing key
  // and an exception give "unknown".
  try {
    var f = ch.get(CameraCharacteristics.LENS_FACING)
    if (f == null) return "unknown"
    if (f.toInt() == CameraCharacteristics.LENS_FACING_BACK) return "back"
    if (f.toInt() == CameraCharacteristics.LENS_FACING_FRONT) return "front"
    return "external"
  } catch (e: Throwable) {
    return "unknown"
  }
}

// JPEG 输出分辨率列表（"WxH" 字串，由大到小排）。
fun jpegSizeList(ch: CameraCharacteristics): UTSArray<String> {
  // Sorted in place by a pairwise swap so that larger areas come first. For example, 640x480,
  // 4000x3000 and 1920x1080 become "4000x3000", "1920x1080", "640x480". On any failure the list
  // built so far is returned.
  var out = UTSArray<String>()
  try {
    var smap = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    if (smap == null) return out
    var sizes = smap.getOutputSizes(ImageFormat.JPEG)
    if (sizes == null) return out
    // 面积降序
    var i = 0
    while (i < sizes.size) {
      var j = i + 1
      while (j < sizes.size) {
        if (sizes[i].width * sizes[i].height < sizes[j].width * sizes[j].height) {
          var t = sizes[i]
          sizes[i] = sizes[j]
          sizes[j] = t
        }
        j = j + 1
      }
      i = i + 1
    }
    i = 0
    while (i < sizes.size) {
      out.push("${sizes[i].width}x${sizes[i].height}")
      i = i + 1
    }
  } catch (e: Throwable) {}
  return out
}

// 标称焦距（mm，取 LENS_INFO_AVAILABLE_FOCAL_LENGTHS 首个）。
fun focalOf(ch: CameraCharacteristics): Number {
  // Returns the first listed focal length only; for a zoom lens the other entries are ignored. It
  // returns 0 when the key is missing.
  try {
    var fl = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
    if (fl != null && fl.size > 0) return fl[0].toDouble()
  } catch (e: Throwable) {}
  return 0
}

// Size → 面积。
fun areaOf(s: Size): Int = s.width * s.height

// 取面积最接近 640x480 的 YUV_420_888 预览尺寸。
fun pickPreviewSize(ch: CameraCharacteristics): Boolean {
  // Picks the YUV size whose area is closest to 307,200. For example, from 1280x720 (difference
  // 614,400) and 320x240 (difference 230,400) it picks 320x240. On a tie the earlier size stays.
  // cfgWidth and cfgHeight change only on success.
  try {
    var smap = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    if (smap == null) return false
    var sizes = smap.getOutputSizes(ImageFormat.YUV_420_888)
    if (sizes == null || sizes.size == 0) return false
    var target = 640 * 480
    var best = sizes[0]
    var bestDiff = absDiff(areaOf(best), target)
    var i = 1
    while (i < sizes.size) {
      var d = absDiff(areaOf(sizes[i]), target)
      if (d < bestDiff) {
        best = sizes[i]
        bestDiff = d
      }
      i = i + 1
    }
    cfgWidth = best.width
    cfgHeight = best.height
    return true
  } catch (e: Throwable) {
    return false
  }
}

// 取最大 JPEG 尺寸（拍照用）。
fun pickStillSize(ch: CameraCharacteristics): Boolean {
  // Keeps the first size with the largest area. stillWidth and stillHeight change only on success,
  // so a failure leaves the previous camera's values.
  try {
    var smap = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    if (smap == null) return false
    var sizes = smap.getOutputSizes(ImageFormat.JPEG)
    if (sizes == null || sizes.size == 0) return false
    var best = sizes[0]
    var bestArea = areaOf(best)
    var i = 1
    while (i < sizes.size) {
      var a = areaOf(sizes[i])
      if (a > bestArea) {
        best = sizes[i]
        bestArea = a
      }
      i = i + 1
    }
    stillWidth = best.width
    stillHeight = best.height
    return true
  } catch (e: Throwable) {
    return false
  }
}

// ═══════════════════════ 辅助：YUV 重组 + JPEG（YuvImage 库） ═══════════════════════

// 把一帧 YUV420_888 Image 重组成 NV21 字节写入 nv21Buf。返回 false 表示平面不足或缓冲不够大。
// 步骤：plane0 (Y) 逐行拷 → plane2 (V) + plane1 (U) 交织成 NV21（VU 顺序）。
// 因 rowStride/pixelStride 可≠w，须逐行读去 padding。
fun convertImageToNv21(im: Image): Boolean {
  // Writes w*h Y bytes, then (h/2) rows of w bytes holding V,U pairs. For 640x480 that is 307,200
  // + 153,600 = 460,800 bytes. nv21Buf must already be at least that large; startPreview allocates
  // it at cfgWidth*cfgHeight*3/2.
  var planes = im.planes
  if (planes.size < 3) return false
  var w = im.width
  var h = im.height
  var pY = planes[0]
  var pU = planes[1]
  var pV = planes[2]
  var yBuf = pY.buffer
  var uBuf = pU.buffer
  var vBuf = pV.buffer
  var ySize = w * h
  var buf = nv21Buf
  // Returns before any write, so a buffer that is null or too small is never touched.
  if (buf == null || buf.size < ySize * 3 / 2) return false

  // ① Y plane：按 rowStride 逐行读，写到 nv21 前 ySize 字节
  var rowStrideY = pY.rowStride
  // With no row padding the whole Y plane is one contiguous block, so it is copied with a single
  // get.
  if (rowStrideY == w) {
    yBuf.get(buf, 0, ySize)
    yBuf.rewind()
  } else {
    var n = 0
    var row = 0
    while (row < h) {
      // Each row starts at row*rowStride, so padding bytes beyond w are skipped. For example,
      // w=640 with rowStride=768 skips 128 bytes per row.
      yBuf.position(row * rowStrideY)
      yBuf.get(buf, n, w)
      n = n + w
      row = row + 1
    }
    yBuf.rewind()
  }

  // ② UV 交织成 VU（NV21）
  var rowStrideU = pU.rowStride
  var rowStrideV = pV.rowStride
  var pixelStrideU = pU.pixelStride

  // With pixel stride 2 the V plane's bytes already alternate V,U. Copying w bytes per row
  // therefore gives the NV21 VU order directly.
  if (pixelStrideU == 2 && rowStrideV >= w) {
    // V 平面已是 VU 交织：按行整段拷贝，行尾不足时用前一字节补齐。
    var uvRows = h / 2
    var row = 0
    var dstOff = ySize
    while (row < uvRows) {
      vBuf.position(row * rowStrideV)
      var n2 = vBuf.remaining()
      // The last chroma row often has one byte fewer than w, because the trailing U is not covered
      // by the V plane's buffer. The missing bytes are filled by repeating the previous byte.
      if (n2 >= w) {
        vBuf.get(buf, dstOff, w)
      } else {
        if (n2 > 0) vBuf.get(buf, dstOff, n2)
        while (n2 < w) {
          buf[dstOff + n2] = buf[dstOff + n2 - 1]
          n2 = n2 + 1
        }
      }
      dstOff += w
      row = row + 1
    }
    vBuf.rewind()
  } else if (pixelStrideU == 1) {
    // planar：逐像素交织成 VU。
    var uvRows = h / 2
    // Separate U and V planes. Each of the h/2 rows gives w/2 pairs, written V first and then U.
    var uvPerRow = w / 2
    var row = 0
    var dstOff = ySize
    while (row < uvRows) {
      vBuf.position(row * rowStrideV)
      uBuf.position(row * rowStrideU)
      var k = 0
      while (k < uvPerRow) {
        buf[dstOff++] = vBuf.get()   // V
        buf[dstOff++] = uBuf.get()   // U
        k = k + 1
      }
      row = row + 1
    }
    vBuf.rewind()
    uBuf.rewind()
  } else {
    // 其他 pixelStride：逐像素跳步取 V/U。
    var pixelStrideV = pV.pixelStride
    var uvRows = h / 2
    var uvPerRow = w / 2
    var row = 0
    var dstOff = ySize
    while (row < uvRows) {
      vBuf.position(row * rowStrideV)
      uBuf.position(row * rowStrideU)
      var k = 0
      while (k < uvPerRow) {
        buf[dstOff++] = vBuf.get()
        vBuf.position(vBuf.position() + pixelStrideV - 1)
        buf[dstOff++] = uBuf.get()
        uBuf.position(uBuf.position() + pixelStrideU - 1)
        k = k + 1
      }
      row = row + 1
    }
    vBuf.rewind()
    uBuf.rewind()
  }
  return true
}

// 预览编码线程主循环：等帧线程产出 snap（previewPending 置 true）后编码为低质量 JPEG。
fun previewLoop() {
  // Polls every 4 ms. The compareAndSet claims each pending snapshot once, so a snapshot is
  // encoded at most once even if framePump sets the flag again meanwhile.
  while (running.get()) {
    if (!previewPending.compareAndSet(true, false)) {
      try { Thread.sleep(4) } catch (eS: Throwable) {}
      continue
    }
    // The whole snap is copied under imgLock and the copy is encoded, so framePump's later writes
    // to previewSnap and nv21Buf cannot tear the frame.
    var snap: ByteArray? = null
    imgLock.lock()
    try { snap = previewSnap?.copyOf() } finally { imgLock.unlock() }
    if (snap == null) continue
    try {
      // Assumes the snapshot is exactly cfgWidth x cfgHeight NV21. It is encoded at quality 50, so
      // the preview is kept small for base64 transfer.
      var yuv = YuvImage(snap, ImageFormat.NV21, cfgWidth, cfgHeight, null)
      var bos = ByteArrayOutputStream()
      yuv.compressToJpeg(Rect(0, 0, cfgWidth, cfgHeight), 50, bos)
      var jpegNew = bos.toByteArray()
      imgLock.lock()
      try {
        lastJpeg = jpegNew
        lastJpegAtMs = nowMs()
      } finally {
        imgLock.unlock()
      }
    } catch (ex3: Throwable) {
      // dbgLastLogMs is shared with framePump, so both loops together log at most about one line
      // every 3 seconds.
      var nowE = nowMs()
      if (nowE - dbgLastLogMs > 3000) {
        dbgLastLogMs = nowE
        Log.i("aimc-ds", "previewJpeg fail: " + ex3.message)
      }
    }
  }
}

// 把最新帧重组为 NV21，每 ≥100ms 拷一份 snap 并通知预览线程编码。
fun framePump() {
  // Each image is taken from latestImage and the field is nulled under imgLock, so an Image is
  // handed to exactly one owner. This loop then closes it in the finally block.
  var lastSnapAtMs = 0L
  while (running.get()) {
    imgLock.lock()
    var img: Image? = null
    try {
      img = latestImage
      latestImage = null
    } finally {
      imgLock.unlock()
    }
    if (img == null) {
      try { Thread.sleep(4) } catch (eS: Throwable) {}
      continue
    }
    try {
      var ok = convertImageToNv21(img)
      if (!ok) {
        var nowD = nowMs()
        if (nowD - dbgLastLogMs > 3000) {
          dbgLastLogMs = nowD
          var nv21D = nv21Buf
          Log.i("aimc-ds", "nv21 conv fail w=" + img.width + " h=" + img.height + " buf=" + (if (nv21D == null) -1 else nv21D.size))
        }
      }
      if (ok) {
        var now = nowMs()
        // Snapshots are made at most every 100 ms, roughly 10 per second. Frames converted between
        // snaps only refresh nv21Buf.
        if (now - lastSnapAtMs >= 100) {
          var nv21 = nv21Buf
          if (nv21 != null) {
            imgLock.lock()
            try {
              var snap = previewSnap
              // The snapshot buffer is reallocated only when nv21Buf changed size. Otherwise it is
              // reused, so no garbage is created per frame.
              if (snap == null || snap.size != nv21.size) {
                snap = ByteArray(nv21.size)
                previewSnap = snap
              }
              System.arraycopy(nv21, 0, snap, 0, nv21.size)
            } finally {
              imgLock.unlock()
            }
            lastSnapAtMs = now
            // Set only after the copy and the unlock, so previewLoop never sees the flag before
            // the data is there.
            previewPending.set(true)
          }
        }
      }
    } catch (ex2: Throwable) {
      var nowE = nowMs()
      if (nowE - dbgLastLogMs > 3000) {
        dbgLastLogMs = nowE
        Log.i("aimc-ds", "pump exc: " + ex2.message)
      }
    } finally {
      // The image is closed on every path, including a failed conversion or an exception. This
      // frees its slot in previewReader.
      try { img.close() } catch (e2: Throwable) {}
    }
  }
}

// 关闭会话、读帧器、设备与相机线程并清缓冲。
fun closeCameraInternal() {
  // Clearing running first makes framePump, previewLoop and the calib hint checks stop at their
  // next loop test. The threads are not joined, so they may still be finishing one iteration after
  // this returns.
  running.set(false)
  try { if (captureSession != null) captureSession!!.close() } catch (e: Throwable) {}
  captureSession = null
  try { if (previewReader != null) previewReader!!.close() } catch (e: Throwable) {}
  previewReader = null
  try { if (stillReader != null) stillReader!!.close() } catch (e: Throwable) {}
  stillReader = null
  try { if (cameraDevice != null) cameraDevice!!.close() } catch (e: Throwable) {}
  cameraDevice = null
  // latestImage is closed under imgLock because the camera thread and framePump also swap this
  // field under the same lock.
  imgLock.lock()
  try {
    if (latestImage != null) {
      try { latestImage!!.close() } catch (e: Throwable) {}
      latestImage = null
    }
  } finally {
    imgLock.unlock()
  }
  try { if (cameraThread != null) cameraThread!!.quitSafely() } catch (e: Throwable) {}
  cameraThread = null
  cameraHandler = null
  nv21Buf = null
  previewSnap = null
  lastJpeg = null
  // Marks the camera as closed so that stopPreview becomes a no-op. It is also the restore point
  // for every failure path in startPreview.
  closed.set(true)
}

// ═══════════════════════ 采集（getCapabilities / start / stop / getStatus） ═══════════════════════

// 枚举摄像头 + 相机权限与存储信息。
fun getCapabilities(): CapsResult {
  // Never throws. Permission, storage and per-camera failures each fall back to defaults, so the
  // result may list only the cameras that could be read.
  var cams = UTSArray<CamInfo>()
  var ctx = appCtx()
  var granted = false
  try {
    granted = ctx != null && ctx!!.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
  } catch (e: Throwable) { granted = false }
  var freeMB: Number = 0
  var totalMB: Number = 0
  var root = ""
  try {
    if (ctx != null) {
      var base = ctx!!.getExternalFilesDir(null)
      if (base != null) {
        // Storage numbers and the reported root come only from getExternalFilesDir. When that is
        // null, freeMB and totalMB stay 0 and root stays "", even though datasetsRoot would fall
        // back to filesDir.
        var fs = StatFs(base!!.absolutePath)
        freeMB = humanMB(fs.availableBytes)
        totalMB = humanMB(fs.totalBytes)
        root = File(base, "datasets").absolutePath
      }
    }
  } catch (e: Throwable) {}
  // Camera2 枚举
  var mgrN: Any? = null
  try {
    if (ctx != null) mgrN = ctx!!.getSystemService(Context.CAMERA_SERVICE)
  } catch (e: Throwable) {}
  if (mgrN != null) {
    var mgr = mgrN as CameraManager
    try {
      var ids = mgr.getCameraIdList()
      var i = 0
      while (i < ids.size) {
        try {
          var ch = mgr.getCameraCharacteristics(ids[i])
          var info = CamInfo(ids[i], facingName(ch), false, focalOf(ch), jpegSizeList(ch))
          cams.push(info)
          // 若是后置且有多摄（logical multi-camera），扫物理子摄。
          if (Build.VERSION.SDK_INT >= 29 && info.facing == "back") {
            var phys = ch.getPhysicalCameraIds()
            if (phys != null) {
              for (pid in phys) {
                if (pid != ids[i]) {
                  try {
                    var pch = mgr.getCameraCharacteristics(pid)
                    cams.push(CamInfo(pid, facingName(pch), true, focalOf(pch), jpegSizeList(pch)))
                  } catch (e3: Throwable) {}
                }
              }
            }
          }
        } catch (e2: Throwable) {}
        i = i + 1
      }
    } catch (e: Throwable) {
      // A failure of getCameraIdList returns ok=false but still passes on the cameras collected so
      // far.
      return CapsResult(false, "枚举摄像头异常: " + e.message, cams, granted, freeMB, totalMB, root)
    }
  }
  // Checked after enumeration, so a null context returns ok=false with empty lists and zero
  // storage.
  if (ctx == null) return CapsResult(false, "无法获取应用上下文", cams, granted, freeMB, totalMB, root)
  return CapsResult(true, "", cams, granted, freeMB, totalMB, root)
}

// 打开相机 → 起帧泵。状态机：idle→previewing / error。
fun startPreview(cfg: UTSJSONObject): StartResult {
  sessionLock.lock()
  try {
    // Holds sessionLock for the whole sequence, so concurrent start and stop calls cannot
    // interleave. A second start while running is refused rather than restarting.
    if (running.get()) return StartResult(false, "相机已开启，请先停止")
    var ctx = appCtx()
    if (ctx == null) return StartResult(false, "无法获取应用上下文")
    var granted = ctx!!.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    if (!granted) return StartResult(false, "未授予相机权限")
    var reqId = cfg.getString("cameraId")
    if (reqId == null || reqId.length == 0) return StartResult(false, "缺少 cameraId")
    errDetail = ""
    var mgr = ctx!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    var ch: CameraCharacteristics? = null
    try {
      ch = mgr.getCameraCharacteristics(reqId!!)
    } catch (ex: Throwable) {
      return StartResult(false, "摄像头不存在: " + reqId)
    }
    // Both sizes are chosen before any Camera2 object exists. A camera without YUV or JPEG outputs
    // fails here with nothing left to clean up.
    if (!pickPreviewSize(ch!!)) return StartResult(false, "该摄像头不支持预览尺寸")
    if (!pickStillSize(ch!!)) return StartResult(false, "该摄像头不支持拍照尺寸")
    cfgCameraId = reqId!!
    // From here on, every failure calls closeCameraInternal before returning. That puts running
    // back to false and closed back to true.
    closed.set(false)
    running.set(true)

    // 起 Camera2 工作线程（ImageReader 回调 + 会话状态）
    var ht = HandlerThread("aimc-dataset-cam")
    ht.start()
    cameraThread = ht
    cameraHandler = Handler(ht.getLooper())

    // 开设备
    var openLatch = CountDownLatch(1)
    // Waits for the latch given to OpenCb. The device's presence in cameraDevice afterwards
    // decides success, not the latch itself.
    try {
      mgr.openCamera(reqId!!, OpenCb(openLatch), cameraHandler!!)
    } catch (ex2: Throwable) {
      closeCameraInternal()
      state = STATE_ERROR
      errDetail = "openCamera 异常: " + ex2.message
      return StartResult(false, errDetail)
    }
    try {
      // Three seconds to open. On timeout the handler thread is shut down by closeCameraInternal,
      // so a late open callback cannot run on it.
      if (!openLatch.await(3000, TimeUnit.MILLISECONDS)) {
        closeCameraInternal()
        state = STATE_ERROR
        errDetail = "打开相机超时"
        return StartResult(false, errDetail)
      }
    } catch (ex3: Throwable) {
      closeCameraInternal()
      state = STATE_ERROR
      errDetail = "打开相机被中断"
      return StartResult(false, errDetail)
    }
    // A released latch with no device counts as failure. Any detail already written to errDetail
    // is kept instead of the generic message.
    if (cameraDevice == null) {
      closeCameraInternal()
      state = STATE_ERROR
      if (errDetail.length == 0) errDetail = "打开相机失败"
      return StartResult(false, errDetail)
    }

    // 建 ImageReader（预览 YUV + 拍照 JPEG）
    try {
      // Three buffers for preview and two for stills. framePump closes each preview Image promptly
      // so the reader does not run out.
      previewReader = ImageReader.newInstance(cfgWidth, cfgHeight, ImageFormat.YUV_420_888, 3)
      stillReader = ImageReader.newInstance(stillWidth, stillHeight, ImageFormat.JPEG, 2)
    } catch (ex4: Throwable) {
      closeCameraInternal()
      state = STATE_ERROR
      errDetail = "创建 ImageReader 失败: " + ex4.message
      return StartResult(false, errDetail)
    }
    // NV21 缓冲（w*h*3/2）
    var ySize = cfgWidth * cfgHeight
    // Both buffers use the preview size chosen above. For example, 640x480 gives 460,800 bytes
    // each.
    nv21Buf = ByteArray(ySize * 3 / 2)
    previewSnap = ByteArray(ySize * 3 / 2)   // 帧线程→预览线程 nv21 拷贝缓冲

    try {
      previewReader!!.setOnImageAvailableListener(PreviewImgCb(), cameraHandler)
      stillReader!!.setOnImageAvailableListener(StillImgCb(), cameraHandler)
    } catch (ex5: Throwable) {
      closeCameraInternal()
      state = STATE_ERROR
      errDetail = "注册帧回调失败: " + ex5.message
      return StartResult(false, errDetail)
    }

    // 建会话（预览 surface + 拍照 surface）
    var confLatch = CountDownLatch(1)
    // sessionCb.ok and captureSession are checked only after confLatch is released or the wait
    // times out.
    var sessionCb = SessionCb(confLatch)
    try {
      var surfaces = ArrayList<Surface>()
      surfaces.add(previewReader!!.getSurface())
      surfaces.add(stillReader!!.getSurface())
      cameraDevice!!.createCaptureSession(surfaces, sessionCb, cameraHandler!!)
    } catch (ex6: Throwable) {
      closeCameraInternal()
      state = STATE_ERROR
      errDetail = "创建会话异常: " + ex6.message
      return StartResult(false, errDetail)
    }
    try {
      if (!confLatch.await(3000, TimeUnit.MILLISECONDS)) {
        closeCameraInternal()
        state = STATE_ERROR
        errDetail = "相机会话配置超时"
        return StartResult(false, errDetail)
      }
    } catch (ex7: Throwable) {
      closeCameraInternal()
      state = STATE_ERROR
      errDetail = "会话配置被中断"
      return StartResult(false, errDetail)
    }
    // Both conditions are required. A released latch with ok false or no session is still a
    // failure.
    if (!sessionCb.ok || captureSession == null) {
      closeCameraInternal()
      state = STATE_ERROR
      if (errDetail.length == 0) errDetail = "相机会话配置失败"
      return StartResult(false, errDetail)
    }

    // 起重复预览请求（绑 previewReader surface，回调在 cameraHandler 线程）
    try {
      // Only the preview surface is a target of the repeating request. The still surface receives
      // frames only from the single capture that takeStillPhoto sends.
      var req = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
      req.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
      req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
      req.addTarget(previewReader!!.getSurface())
      var r = req.build()
      captureSession!!.setRepeatingRequest(r, null, cameraHandler!!)
    } catch (ex8: Throwable) {
      closeCameraInternal()
      state = STATE_ERROR
      errDetail = "启动预览失败: " + ex8.message
      return StartResult(false, errDetail)
    }

    // 起后台线程：帧重组线程 + JPEG 预览编码线程（解耦 compressToJpeg）。
    Thread(object : Runnable {
      // The worker threads start only after the repeating request is live and running is true, so
      // their loops see running set from the first check.
      override fun run() { framePump() }
    }).start()
    Thread(object : Runnable {
      override fun run() { previewLoop() }
    }).start()

    // seqCounter starts at 0 for each session. capturePhoto then sets it to the last saved
    // sequence number.
    seqCounter = 0
    state = STATE_PREVIEWING
    return StartResult(true, "${cfgWidth}x${cfgHeight} / 拍照 ${stillWidth}x${stillHeight}")
  } finally {
    sessionLock.unlock()
  }
}

// 停相机。幂等。
fun stopPreview(): StartResult {
  // The closed flag makes repeated calls harmless. A call after a failed start also resets state
  // from error to idle.
  sessionLock.lock()
  try {
    if (closed.get()) {
      state = STATE_IDLE
      return StartResult(true, "")  // 已关
    }
    closeCameraInternal()
    state = STATE_IDLE
    errDetail = ""
    return StartResult(true, "")
  } finally {
    sessionLock.unlock()
  }
}

// 返回状态 + 最新一帧预览 JPEG（base64；无新帧时 frame 为空，宿主保留上帧）+ 标定状态。
fun getStatus(): StatusResult {
  // Reads the shared fields without a lock, apart from lastJpeg. The values are a loose snapshot
  // meant for display.
  var st = state
  var ed = errDetail
  var last: Number = 0.0
  var tMs = nowMs()
  var frame = ""
  var lt = lastJpegAtMs
  // 有新帧才 base64 编码给宿主；无新帧 frame 留空（不重编码省 CPU）。
  imgLock.lock()
  var jpeg: ByteArray? = lastJpeg
  imgLock.unlock()
  // A frame is sent only when its timestamp differs from the last one encoded. For example, two
  // polls within one encode interval return the image once and then "", which the host treats as
  // "keep the previous frame".
  if (jpeg != null && lt > 0 && lt != lastEncodedAtMs) {
    try {
      frame = Base64.encodeToString(jpeg, Base64.NO_WRAP)
      lastEncodedAtMs = lt
    } catch (b1: Throwable) {}
  }
  var hint = calibHint
  // 超 1.5 秒没有新检测结果 → 视为 hint 失效。
  if (tMs - calibHintAtMs >= 1500) hint = false
  return StatusResult(st, ed, cfgCameraId, cfgWidth, cfgHeight, stillWidth, stillHeight, seqCounter, last, frame, hint, calibBusy, calibComputing, calibProgress, calibMsg, calibImgTotal, calibImgDetected)
}

// ═══════════════════════ 拍照（capturePhoto） ═══════════════════════
// 拍照流程：发 TEMPLATE_STILL_CAPTURE 到 stillReader，等 JPEG 回调写盘 + 追 metadata。
// 图名规则 img_<5 位序号>_<毫秒>.jpg。序号由扫描目录最大序号 +1 得来（重启也接续）。
fun capturePhoto(datasetId: String): CaptureResult {
  // Requires an existing dataset with metadata. The image is written first, and its JSON line is
  // appended only after the photo succeeds.
  var dir = dsDir(datasetId)
  if (dir == null || !dir!!.exists()) return CaptureResult(false, "数据集不存在: " + datasetId, "", 0, 0, 0)
  var meta = File(dir!!, "metadata.jsonl")
  if (!meta.exists()) return CaptureResult(false, "数据集元数据缺失", "", 0, 0, 0)
  // 写入目标文件名
  var subDir = File(dir!!, "images")
  if (!subDir.exists()) subDir.mkdirs()
  // 序号 = 当前目录最大 seq + 1
  var nextSeq = nextSeq(subDir)
  var fname = "img_" + pad5(nextSeq) + "_" + nowMs() + ".jpg"
  var target = File(subDir, fname)
  var result = takeStillPhoto(target)
  if (!result.ok) {
    return CaptureResult(false, result.detail, "", 0, 0, 0)
  }
  // 追加一行 metadata（JSONL）
  var ts = nowMs()
  // The record stores the path relative to the dataset, the size of the file on disk after
  // writing, the active camera id and the sequence number.
  var metaLine = "{\"file\":\"images/" + fname + "\",\"ts\":" + ts + ",\"w\":" + result.width + ",\"h\":" + result.height + ",\"size\":" + target.length() + ",\"cameraId\":\"" + cfgCameraId + "\",\"seq\":" + nextSeq + "}"
  if (!appendLine(meta, metaLine)) return CaptureResult(false, "写入元数据失败", "", 0, 0, 0)
  // Updated only after both the photo and the metadata line succeed, so getStatus shows the last
  // fully recorded capture.
  seqCounter = nextSeq
  return CaptureResult(true, "", "images/" + fname, nextSeq, result.width, result.height)
}

// 发一次 TEMPLATE_STILL_CAPTURE，等 JPEG 回调写入 target（最多 5 秒）。
fun takeStillPhoto(target: File): CaptureResult {
  // tryLock makes a second concurrent call fail at once instead of queueing behind the first shot.
  if (!captureLock.tryLock()) return CaptureResult(false, "上一次拍照尚未完成", "", 0, 0, 0)
  try {
    if (!running.get() || captureSession == null || stillReader == null || cameraDevice == null) {
      return CaptureResult(false, "相机未开启", "", 0, 0, 0)
    }
    // The per-shot globals are reset before the request is sent, so only values set during this
    // call's wait are reported.
    captureOk = false
    captureDetail = ""
    captureW = 0
    captureH = 0
    captureTargetFile = target
    var latch = CountDownLatch(1)
    captureLatch = latch
    var ok = true
    try {
      var req = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
      req.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
      req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
      req.addTarget(stillReader!!.getSurface())
      captureSession!!.capture(req.build(), null, cameraHandler!!)
    } catch (ex: Throwable) {
      captureDetail = "发起拍照失败: " + ex.message
      ok = false
    }
    var waited = false
    if (ok) {
      try {
        // Waits at most 5 seconds for the latch published in captureLatch.
        waited = latch.await(5000, TimeUnit.MILLISECONDS)
      } catch (e: Throwable) {
        captureDetail = "拍照等待被中断"
      }
    }
    // Both globals are cleared whether the wait succeeded, timed out or was interrupted.
    captureLatch = null
    captureTargetFile = null
    // When captureOk is false, the error is chosen in order: a send failure detail, then "timeout"
    // if the wait expired, then any detail set during the wait, then a generic message.
    if (!captureOk) {
      if (!ok) return CaptureResult(false, captureDetail, "", 0, 0, 0)
      if (!waited) return CaptureResult(false, "拍照超时", "", 0, 0, 0)
      return CaptureResult(false, if (captureDetail.length > 0) captureDetail else "拍照失败", "", 0, 0, 0)
    }
    var path = target.name
    // Returns only the bare file name and sequence 0. Callers build the relative path and the
    // sequence number themselves.
    return CaptureResult(true, "", path, 0, captureW, captureH)
  } finally {
    captureLock.unlock()
  }
}

// 目录内最大序号（img_xxxxx_ 前缀扫描）+1。
fun nextSeq(dir: File): Int {
  // Reads five digits after "img_" in each name and returns the largest plus one. For example,
  // img_00007_… and img_00012_… give 13. An empty or missing directory gives 1, and names whose
  // digits do not parse are skipped.
  var files = dir.listFiles()
  if (files == null) return 1
  var maxS = 0
  var i = 0
  while (i < files.size) {
    var nm = files[i].name
    if (nm.startsWith("img_") && nm.length >= 9) {
      // img_00001_...
      try {
        var s = nm.substring(4, 9).toInt()
        if (s > maxS) maxS = s
      } catch (ez: Throwable) {}
    }
    i = i + 1
  }
  return maxS + 1
}

// ═══════════════════════ 数据集 CRUD（create / list / delete / detail / rename） ═══════════════════════

// 新建数据集。返回新 datasetId。
fun datasetCreate(name: String, type: String, note: String, cameraId: String): DsResult {
  // The name must be non-blank and the type must be one of three values. Everything else is
  // written as given, after jsonEscape.
  if (name.trim().length == 0) return DsResult(false, "数据集名称不能为空", "")
  if (type != "detection" && type != "segmentation" && type != "video") return DsResult(false, "不支持的数据集类型", "")
  var root = datasetsRoot()
  if (root == null) return DsResult(false, "存储目录不可用", "")
  // 同名数据集检查：逐个读 metadata name
  var files = root.listFiles()
  if (files != null) {
    var i = 0
    while (i < files.size) {
      if (files[i].isDirectory) {
        var first = readFirstLine(File(files[i], "metadata.jsonl"))
        // Detects a duplicate by a substring search for the escaped name in each directory's first
        // line. This compares exact, case-sensitive text.
        if (first.indexOf("\"name\":\"" + jsonEscape(name) + "\"") >= 0) {
          return DsResult(false, "已存在同名数据集", "")
        }
      }
      i = i + 1
    }
  }
  // datasetId 时间戳目录名
  var dsid = "ds_" + tsDir() + "_" + (1000 + rand.nextInt(9000))
  var ddir = File(root, dsid)
  // mkdirs also returns false when the directory already exists, so an id collision is reported as
  // a failure instead of reusing the folder.
  if (!ddir.mkdirs()) return DsResult(false, "创建数据集目录失败", "")
  if (type == "video") {
    File(ddir, "videos").mkdirs()
  } else {
    File(ddir, "images").mkdirs()
  }

  var fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
  // The first line of metadata.jsonl is the dataset header. datasetList and datasetRename read it
  // back with strField, and every later line is a capture or link record.
  var metaLine = "{\"v\":1,\"id\":\"" + dsid + "\",\"name\":\"" + jsonEscape(name) + "\",\"type\":\"" + type + "\",\"note\":\"" + jsonEscape(note) + "\",\"createdAt\":\"" + fmt.format(Date(nowMs())) + "\",\"cameraId\":\"" + jsonEscape(cameraId) + "\"}"
  val ok = appendLine(File(ddir, "metadata.jsonl"), metaLine)
  if (!ok) return DsResult(false, "写入元数据失败", "")
  return DsResult(true, "", dsid)
}

// 列表。每数据集首行 meta 解出，回 DsInfo[]。
fun datasetList(): DsListResult {
  var root = datasetsRoot()
  if (root == null) return DsListResult(false, "存储目录不可用", UTSArray<DsInfo>(), "")
  var out = UTSArray<DsInfo>()
  var files = root.listFiles()
  var absRoot = root.absolutePath
  if (files != null) {
    // 目录名降序（最新在前）。
    var i = 0
    // Swap-sorts directory names in descending order. Because ids start with a timestamp, this
    // puts the newest first.
    while (i < files.size) {
      var j = i + 1
      while (j < files.size) {
        if (files[j].name.compareTo(files[i].name) > 0) {
          var t = files[i]
          files[i] = files[j]
          files[j] = t
        }
        j = j + 1
      }
      i = i + 1
    }
    var k = 0
    while (k < files.size) {
      var d = files[k]
      if (d.isDirectory) {
        var first = readFirstLine(File(d, "metadata.jsonl"))
        // Directories with no readable header line are skipped silently.
        if (first.length != 0) {
          var id = d.name
          var nm = strField(first, "name")
          var ty = strField(first, "type")
          var nt = strField(first, "note")
          var ca = strField(first, "createdAt")
          var ci = strField(first, "cameraId")
          // The count is the number of files in images/ or videos/, depending on the header's
          // type. The size covers the whole dataset directory, metadata included.
          var imgCount = countFiles(mediaSubDir(d, strField(first, "type")))
          var sizeMB = humanMB(dirSizeBytes(d))
          out.push(DsInfo(id, nm, ty, nt, ca, ci, imgCount, sizeMB))
        }
      }
      k = k + 1
    }
  }
  return DsListResult(true, "", out, absRoot)
}

// 极简 JSON 字段提取（单行 metadata 形 {"k":"v"}）。
fun strField(line: String, key: String): String {
  // Finds the first "key":" and reads up to the matching unescaped quote. Only string values
  // written in this exact form without spaces are found; anything else gives "".
  var pat = "\"" + key + "\":\""
  var s = line.indexOf(pat)
  if (s < 0) return ""
  s = s + pat.length
  var e = line.indexOf("\"", s)
  // A quote after an odd run of backslashes was escaped by jsonEscape and belongs to the value.
  while (e > 0 && (e - line.substring(0, e).trimEnd('\\').length) % 2 == 1) {
    e = line.indexOf("\"", e + 1)
  }
  // A value with no closing quote gives "".
  if (e < 0) return ""
  var raw = line.substring(s, e)
  // 反转义
  return raw.replace("\\\"", "\"").replace("\\\\", "\\")
}

// 删除数据集（递归删目录）。
fun datasetDelete(id: String): DsResult {
  // Removes the whole directory tree. A partial failure can leave some files deleted and the rest
  // in place.
  var dir = dsDir(id)
  if (dir == null || !dir!!.exists()) return DsResult(false, "数据集不存在", id)
  val ok = deleteRecursive(dir!!)
  if (!ok) return DsResult(false, "删除失败（部分文件可能被占用）", id)
  return DsResult(true, "", id)
}

// 详情（metadata 全部行 JSONL）。首行 meta 之后为记录行。
fun datasetDetail(id: String): DsDetail {
  // The first line is returned separately as the header. Blank record lines are dropped from the
  // list.
  var dir = dsDir(id)
  if (dir == null || !dir!!.exists()) return DsDetail(false, "数据集不存在", "", "", UTSArray<String>())
  var meta = File(dir!!, "metadata.jsonl")
  if (!meta.exists()) return DsDetail(false, "数据集元数据缺失", dir!!.absolutePath, "", UTSArray<String>())
  var lines = readAllLines(meta)
  var metaLine = ""
  var out = UTSArray<String>()
  var i = 0
  while (i < lines.size) {
    var ln = lines[i]
    if (i == 0) {
      metaLine = ln
    } else if (ln.trim().length > 0) {
      out.push(ln)
    }
    i = i + 1
  }
  return DsDetail(true, "", dir!!.absolutePath, metaLine, out)
}

// 重命名 / 改备注（仅改 meta 首行）。
fun datasetRename(id: String, newName: String, newNote: String): DsResult {
  // Rebuilds the header from its own fields plus the new name and note. Every record line after it
  // is written back unchanged.
  var dir = dsDir(id)
  if (dir == null || !dir!!.exists()) return DsResult(false, "数据集不存在", id)
  var meta = File(dir!!, "metadata.jsonl")
  if (!meta.exists()) return DsResult(false, "数据集元数据缺失", id)
  var lines = readAllLines(meta)
  if (lines.size == 0) return DsResult(false, "数据集元数据为空", id)
  // 只替换首行 name/note，其余行保留（重写整个文件）
  var first = lines[0]
  var cid = strField(first, "cameraId")
  var typ = strField(first, "type")
  var ca = strField(first, "createdAt")
  // The id in the header is taken from the parameter, not from the old line. It always matches the
  // directory name, which dsDir has validated.
  var newFirst = "{\"v\":1,\"id\":\"" + id + "\",\"name\":\"" + jsonEscape(newName) + "\",\"type\":\"" + typ + "\",\"note\":\"" + jsonEscape(newNote) + "\",\"createdAt\":\"" + ca + "\",\"cameraId\":\"" + jsonEscape(cid) + "\"}"
  // 重写
  try {
    // Overwrites metadata.jsonl in place. The file is truncated when opened, so a failure partway
    // through can leave it incomplete.
    var bw = BufferedWriter(OutputStreamWriter(FileOutputStream(meta), "UTF-8"))
    try {
      bw.write(newFirst)
      bw.newLine()
      var i = 1
      while (i < lines.size) {
        bw.write(lines[i])
        bw.newLine()
        i = i + 1
      }
      bw.flush()
    } finally {
      try { bw.close() } catch (e: Throwable) {}
    }
  } catch (e2: Throwable) {
    return DsResult(false, "重命名失败: " + e2.message, id)
  }
  return DsResult(true, "", id)
}

// ═══════════════════════ 辅助：标定存储 / 解析 ═══════════════════════

// 标定根目录 calibrations/（优先 getExternalFilesDir，退用 getFilesDir）。
fun calibRoot(): File? {
  // Same layout rule as datasetsRoot, but under calibrations/. Sessions are kept apart from
  // datasets.
  var ctx = appCtx()
  if (ctx == null) return null
  var base = ctx.getExternalFilesDir(null)
  if (base == null) base = ctx.filesDir
  if (base == null) return null
  var root = File(base, "calibrations")
  if (!root.exists()) root.mkdirs()
  return root
}

// 拿某标定会话目录 calibrations/<id>/（非法 id → null）。
fun calibDir(id: String): File? {
  // Uses the same character rule as dataset ids, so a session id can only name a direct child of
  // calibrations/.
  var root = calibRoot()
  if (root == null) return null
  if (!validDsId(id)) return null
  return File(root, id)
}

// 极简 JSON 数值字段提取（{"k":123.4}），取不到为 0。
fun numField(line: String, key: String): Number {
  // Reads the longest run of digits, '.', '-', 'e' and 'E' after "key":. For example,
  // "squareMM":25.5,"createdAt" gives 25.5. A missing key or a quoted value gives 0.
  var pat = "\"" + key + "\":"
  var s = line.indexOf(pat)
  if (s < 0) return 0
  s = s + pat.length
  var e = s
  while (e < line.length) {
    var c = line[e].code
    if ((c < 48 || c > 57) && c != 46 && c != 45 && c != 101 && c != 69) break
    e = e + 1
  }
  if (e == s) return 0
  return parseFloat(line.substring(s, e))
}

/**
 * Returns 0 for anything that is not a plain Int, such as "640.0" or "".
 */
fun parseIntSafe(s: String): Int {
  try {
    return s.toInt()
  } catch (e: Throwable) {
    return 0
  }
}

// 读全文（各行直接拼接，不保留换行）。
fun readAllText(f: File): String {
  // Line breaks are dropped, which is harmless for the single-line JSON this is used on. Any error
  // gives "".
  try {
    var br = BufferedReader(InputStreamReader(FileInputStream(f), "UTF-8"))
    try {
      var out = ""
      var line: String? = br.readLine()
      while (line != null) {
        out = out + line
        line = br.readLine()
      }
      return out
    } finally {
      try { br.close() } catch (e: Throwable) {}
    }
  } catch (e: Throwable) {
    return ""
  }
}

// 先写 .tmp 再改名覆盖目标。
fun writeFileText(f: File, text: String): Boolean {
  // Writes f.name + ".tmp" in the same directory and then renames it onto f. The result is the
  // rename's success, so a failed rename returns false and leaves the .tmp behind.
  try {
    var tmp = File(f.parentFile, f.name + ".tmp")
    var bw = BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), "UTF-8"))
    try {
      bw.write(text)
      bw.flush()
    } finally {
      try { bw.close() } catch (e: Throwable) {}
    }
    return tmp.renameTo(f)
  } catch (e: Throwable) {
    return false
  }
}

/**
 * Returns "" when the context or package info is unavailable or versionName is null. The value is
 * stored in result.json.
 */
fun appVersion(): String {
  try {
    var ctx = appCtx()
    if (ctx == null) return ""
    var info: PackageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    return info.versionName ?: ""
  } catch (e: Throwable) {
    return ""
  }
}

// OpenCV 本地库按需初始化一次。
fun cvReady(): Boolean {
  // The first success is cached in cvInited. Every OpenCV user calls this first and gives up when
  // it returns false.
  if (cvInited) return true
  try {
    if (OpenCVLoader.initLocal()) {
      cvInited = true
      return true
    }
  } catch (e: Throwable) {}
  return false
}

// 只读图片头取宽高，失败为 [0, 0]。
fun imageDims(path: String): UTSArray<Number> {
  // inJustDecodeBounds reads only the header, so large JPEGs are not decoded. An unreadable file
  // gives [0, 0].
  try {
    var opts = BitmapFactory.Options()
    opts.inJustDecodeBounds = true
    BitmapFactory.decodeFile(path, opts)
    if (opts.outWidth > 0 && opts.outHeight > 0) {
      var out = UTSArray<Number>()
      out.push(opts.outWidth, opts.outHeight)
      return out
    }
  } catch (e: Throwable) {}
  var zero = UTSArray<Number>()
  zero.push(0, 0)
  return zero
}

// 在图片文件上检测棋盘角点（宽超 1600 先缩放）。
fun detectBoardOnFile(path: String, bw: Int, bh: Int): Boolean {
  // Gives false when OpenCV is unavailable, the image cannot be read, or no board of bw x bh inner
  // corners is found. Exceptions are swallowed, and gray is released on every path.
  if (!cvReady()) return false
  var found = false
  var gray = Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE)
  try {
    if (!gray.empty()) {
      var cols = gray.cols()
      var rows = gray.rows()
      var work = gray
      var scaled: Mat? = null
      if (cols > 1600) {
        // Keeps the aspect ratio with integer math. For example, 4000x3000 becomes 1600x1200.
        // Images 1600 wide or narrower are used as they are.
        var nh = rows * 1600 / cols
        scaled = Mat()
        Imgproc.resize(gray, scaled, CvSize(1600.0, nh.toDouble()))
        work = scaled
      }
      var corners = MatOfPoint2f()
      found = Calib3d.findChessboardCorners(work, CvSize(bw.toDouble(), bh.toDouble()), corners, Calib3d.CALIB_CB_ADAPTIVE_THRESH or Calib3d.CALIB_CB_NORMALIZE_IMAGE)
      try { corners.release() } catch (e: Throwable) {}
      if (scaled != null) scaled.release()
    }
  } catch (e: Throwable) {}
  try { gray.release() } catch (e: Throwable) {}
  return found
}

// 用最新预览帧的 Y 平面做一次实时角点检测，结果写入 calibHint。
fun doHintCheck() {
  // Uses only the first w*h bytes of previewSnap, which in NV21 is the Y plane and therefore
  // already a grayscale image. It is skipped when OpenCV, the snapshot or the size is missing.
  if (!cvReady()) return
  var snap = previewSnap
  if (snap == null) return
  var w = cfgWidth
  var h = cfgHeight
  if (w <= 0 || h <= 0) return
  var ySize = w * h
  // A snapshot smaller than the Y plane means the size changed since it was allocated, so the
  // check is skipped instead of reading past its end.
  if (snap.size < ySize) return
  var buf = hintBuf
  if (buf == null || buf.size < ySize) {
    buf = ByteArray(ySize)
    hintBuf = buf
  }
  // The Y bytes are copied under imgLock because framePump rewrites previewSnap under the same
  // lock.
  imgLock.lock()
  try {
    System.arraycopy(snap, 0, buf, 0, ySize)
  } finally {
    imgLock.unlock()
  }
  var gray = Mat(h, w, CvType.CV_8UC1)
  try {
    gray.put(0, 0, buf)
    var corners = MatOfPoint2f()
    // The board size is read from the active session's header file on each check, so a change of
    // active session applies at the next check.
    calibHint = Calib3d.findChessboardCorners(gray, CvSize(numField(calibActiveHead(), "cornersW").toDouble(), numField(calibActiveHead(), "cornersH").toDouble()), corners, Calib3d.CALIB_CB_ADAPTIVE_THRESH or Calib3d.CALIB_CB_NORMALIZE_IMAGE)
    try { corners.release() } catch (e: Throwable) {}
    calibHintAtMs = nowMs()
  } catch (e: Throwable) {}
  try { gray.release() } catch (e: Throwable) {}
}

// 活动标定会话的 meta 首行。
fun calibActiveHead(): String {
  // Gives "" when no session is active or its header cannot be read. numField then reads 0 corners
  // from it.
  if (calibActiveId.length == 0) return ""
  var dir = calibDir(calibActiveId)
  if (dir == null) return ""
  return readFirstLine(File(dir, "metadata.jsonl"))
}

// 处理一条检测任务：检测角点并追加 {"file","detected","w","h"} 行。
fun processDetectionJob(job: String) {
  // The job is sessionId, path, width and height separated by tabs. Fewer than two fields, a
  // missing image, an invalid session id or a board under 3x3 drop the job without a metadata
  // line.
  var parts = job.split("\t")
  if (parts.size < 2) return
  var sid = parts[0]
  var path = parts[1]
  var w = if (parts.size > 2) parseIntSafe(parts[2]) else 0
  var h = 0
  if (parts.size > 3) h = parseIntSafe(parts[3])
  var f = File(path)
  if (!f.exists()) return
  var dir = calibDir(sid)
  if (dir == null) return
  var head = readFirstLine(File(dir, "metadata.jsonl"))
  var cw = numField(head, "cornersW").toInt()
  var chh = numField(head, "cornersH").toInt()
  if (cw < 3 || chh < 3) return
  var detected = if (detectBoardOnFile(path, cw, chh)) 1 else 0
  // The width and height come from the job, not from the image. The detection result is 1 or 0,
  // and calibCountFromMeta later counts "detected":1.
  var line = "{\"file\":\"images/" + f.name + "\",\"detected\":" + detected + ",\"w\":" + w + ",\"h\":" + h + "}"
  calibMetaLock.lock()
  try { appendLine(File(dir, "metadata.jsonl"), line) } finally { calibMetaLock.unlock() }
  // Only the active session's on-screen counter is updated. Other sessions are recounted from
  // metadata when resumed.
  if (sid == calibActiveId && detected != 0) calibImgDetected++
}

// 标定后台线程：有任务就检测，空闲时对预览帧做实时角点提示。
fun calibWorkerLoop() {
  // Queued detection jobs always run before hint checks, and calibBusy shows whether a job is
  // being processed. When idle, a hint check runs about every 350 ms, but only while a session is
  // active and the camera is running.
  while (true) {
    calibQLock.lock()
    var job: String? = null
    try {
      if (calibQueue.size > 0) job = calibQueue.removeFirst()
    } finally {
      calibQLock.unlock()
    }
    if (job != null) {
      calibBusy = true
      try { processDetectionJob(job) } catch (e: Throwable) {}
    } else {
      calibBusy = false
      if (calibActiveId.length > 0 && running.get()) {
        try { doHintCheck() } catch (e: Throwable) {}
        try { Thread.sleep(350) } catch (e: Throwable) {}
      } else {
        try { Thread.sleep(300) } catch (e: Throwable) {}
      }
    }
  }
}

fun ensureCalibThread() {
  // Not synchronized. The flag is set before the thread starts, so only one worker is started by
  // calls on the same thread.
  if (calibThreadOn) return
  calibThreadOn = true
  Thread(object : Runnable {
    override fun run() { calibWorkerLoop() }
  }).start()
}

// 从 metadata 统计 [图片数, 检出数]。
fun calibCountFromMeta(d: File): UTSArray<Number> {
  // Skips the header line. Every later line with a "file" key counts as an image, and those
  // containing "detected":1 count as detected. The result is [total, detected].
  var lines = readAllLines(File(d, "metadata.jsonl"))
  var total = 0
  var detected = 0
  var i = 1
  while (i < lines.size) {
    var ln = lines[i]
    if (ln.indexOf("\"file\":") >= 0) {
      total = total + 1
      if (ln.indexOf("\"detected\":1") >= 0) detected = detected + 1
    }
    i = i + 1
  }
  var out = UTSArray<Number>()
  out.push(total, detected)
  return out
}

// ═══════════════════════ 标定会话 ═══════════════════════

// 开标定会话：建目录 + 写 meta 首行，并设为活动会话。
fun calibStart(cameraId: String, cornersW: Int, cornersH: Int, squareMM: Number): DsResult {
  // Both corner counts must be 3 to 16, and squareMM must be positive. The form !(x > 0) also
  // rejects NaN.
  if (cornersW < 3 || cornersW > 16 || cornersH < 3 || cornersH > 16) return DsResult(false, "内角点数范围 3~16", "")
  if (!(squareMM.toDouble() > 0)) return DsResult(false, "方格边长需大于 0", "")
  var root = calibRoot()
  if (root == null) return DsResult(false, "存储目录不可用", "")
  var sid = "cb_" + tsDir() + "_" + (1000 + rand.nextInt(9000))
  var sdir = File(root, sid)
  if (!sdir.mkdirs()) return DsResult(false, "创建目录失败", "")
  File(sdir, "images").mkdirs()
  var resW = 0
  var resH = 0
  // The still resolution is recorded only when a camera is open. Otherwise resW and resH are
  // stored as 0.
  if (running.get()) {
    resW = stillWidth
    resH = stillHeight
  }
  var fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
  // The default name is the prefix plus a second-resolution timestamp. calibRename later replaces
  // the name while keeping every other field.
  var metaLine = "{\"v\":1,\"id\":\"" + sid + "\",\"name\":\"标定 " + tsDir() + "\",\"cameraId\":\"" + jsonEscape(cameraId) + "\",\"resW\":" + resW + ",\"resH\":" + resH + ",\"cornersW\":" + cornersW + ",\"cornersH\":" + cornersH + ",\"squareMM\":" + squareMM + ",\"createdAt\":\"" + fmt.format(Date(nowMs())) + "\"}"
  if (!appendLine(File(sdir, "metadata.jsonl"), metaLine)) return DsResult(false, "写入元数据失败", "")
  // The new session becomes active with zero counters, which makes the worker start hint checks
  // for it.
  calibActiveId = sid
  calibImgTotal = 0
  calibImgDetected = 0
  calibHint = false
  ensureCalibThread()
  return DsResult(true, "", sid)
}

// 恢复会话为活动会话：重算计数，未登记的图片补投检测队列。
fun calibResume(sessionId: String): StartResult {
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return StartResult(false, "标定会话不存在")
  var metaFile = File(dir!!, "metadata.jsonl")
  if (readFirstLine(metaFile).length == 0) return StartResult(false, "会话元数据缺失")
  calibActiveId = sessionId
  var counts = calibCountFromMeta(dir!!)
  // Index 0 is the number of recorded images and index 1 the number detected, as produced by
  // calibCountFromMeta.
  var total = counts[0] as Int
  var detected = counts[1] as Int
  var files = File(dir!!, "images").listFiles()
  if (files != null) {
    var i = 0
    while (i < files.size) {
      var nm = files[i].name
      if (nm.endsWith(".jpg")) {
        var rel = "images/" + nm
        // Metadata is re-read for every image, so a line appended by the worker during this loop
        // is also seen.
        var lines = readAllLines(metaFile)
        var known = false
        var j = 1
        while (j < lines.size) {
          if (lines[j].indexOf("\"" + rel + "\"") >= 0) {
            known = true
            break
          }
          j = j + 1
        }
        if (!known) {
          var dims = imageDims(files[i].absolutePath)
          calibQLock.lock()
          try {
            // The job carries the real image size from imageDims, which ends up as w and h in the
            // appended line.
            calibQueue.add(sessionId + "\t" + files[i].absolutePath + "\t" + dims[0] + "\t" + dims[1])
          } finally {
            calibQLock.unlock()
          }
          // Queued images count toward the total right away, while detected rises only as the
          // worker finds boards.
          total = total + 1
        }
      }
      i = i + 1
    }
  }
  calibImgTotal = total
  calibImgDetected = detected
  ensureCalibThread()
  return StartResult(true, "")
}

fun calibLeave(): StartResult {
  // Clearing the active id stops the worker's hint checks. Queued jobs still run and still append
  // their metadata lines.
  calibActiveId = ""
  calibHint = false
  return StartResult(true, "")
}

// 标定拍照：拍完投检测队列，由后台线程追加检测结果。
fun calibCapture(sessionId: String): CaptureResult {
  // Capture is refused while a computation runs. A session that is not active is resumed first,
  // which resets the counters from its metadata.
  if (calibComputing) return CaptureResult(false, "标定计算进行中", "", 0, 0, 0)
  if (calibActiveId != sessionId) {
    var r = calibResume(sessionId)
    if (!r.ok) return CaptureResult(false, r.detail, "", 0, 0, 0)
  }
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return CaptureResult(false, "标定会话不存在", "", 0, 0, 0)
  var imgDir = File(dir!!, "images")
  if (!imgDir.exists()) imgDir.mkdirs()
  var seq = nextSeq(imgDir)
  var fname = "img_" + pad5(seq) + "_" + nowMs() + ".jpg"
  var target = File(imgDir, fname)
  var result = takeStillPhoto(target)
  if (!result.ok) return CaptureResult(false, result.detail, "", 0, 0, 0)
  // The total rises as soon as the file is saved. The detected count follows when the worker has
  // processed the queued job.
  calibImgTotal++
  calibQLock.lock()
  try {
    // The job uses the captured width and height reported by takeStillPhoto.
    calibQueue.add(sessionId + "\t" + target.absolutePath + "\t" + result.width + "\t" + result.height)
  } finally {
    calibQLock.unlock()
  }
  ensureCalibThread()
  return CaptureResult(true, "", "images/" + fname, seq, result.width, result.height)
}

// 删一张标定图片并去掉 metadata 中第一条相关行。
fun calibRemoveImage(sessionId: String, file: String): StartResult {
  // Deletes the image and then rewrites metadata without the first line that mentions the quoted
  // relative path, for example "images/img_00003_….jpg".
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return StartResult(false, "标定会话不存在")
  var target = File(dir!!, file)
  // The resolved target must lie strictly inside the session directory, so a path such as
  // ../other/x.jpg is refused before anything is deleted.
  if (!isInsideDir(dir!!, target)) return StartResult(false, "文件路径无效")
  try {
    // A file that is already missing is not an error; the metadata line is still removed.
    if (target.exists() && !target.delete()) return StartResult(false, "删除文件失败")
  } catch (e: Throwable) {}
  var meta = File(dir!!, "metadata.jsonl")
  // The read and the rewrite hold calibMetaLock, so a detection line that the worker appends
  // meanwhile is not overwritten.
  calibMetaLock.lock()
  try {
    var lines = readAllLines(meta)
    try {
      var bw = BufferedWriter(OutputStreamWriter(FileOutputStream(meta), "UTF-8"))
      try {
        var removed = false
        var i = 0
        while (i < lines.size) {
          var ln = lines[i]
          if (!removed && ln.indexOf("\"" + file + "\"") >= 0) {
            // Counters are adjusted only for the active session, and never go below 0. A line with
            // "detected":1 lowers both counters.
            if (sessionId == calibActiveId) {
              if (calibImgTotal > 0) calibImgTotal--
              if (ln.indexOf("\"detected\":1") >= 0) {
                if (calibImgDetected > 0) calibImgDetected--
              }
            }
            removed = true
            i = i + 1
            continue
          }
          bw.write(ln)
          bw.newLine()
          i = i + 1
        }
        bw.flush()
      } finally {
        try { bw.close() } catch (e: Throwable) {}
      }
    } catch (e2: Throwable) {
      return StartResult(false, "更新元数据失败: " + e2.message)
    }
  } finally {
    calibMetaLock.unlock()
  }
  return StartResult(true, "")
}

// 删除会话（递归删目录；若为活动会话则清空活动状态）。
fun calibDeleteSession(sessionId: String): DsResult {
  // Deletes the directory first. Active-session state is cleared only after the delete succeeds.
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return DsResult(false, "标定会话不存在", sessionId)
  if (!deleteRecursive(dir!!)) return DsResult(false, "删除失败（部分文件可能被占用）", sessionId)
  if (calibActiveId == sessionId) {
    calibActiveId = ""
    calibHint = false
    calibImgTotal = 0
    calibImgDetected = 0
  }
  return DsResult(true, "", sessionId)
}

// 会话重命名（只改 meta 首行 name，其余行保留）。
fun calibRename(sessionId: String, newName: String): DsResult {
  // Rebuilds the header from its own fields with a new name. Numbers are re-read with numField, so
  // a missing field is written back as 0.
  if (newName.trim().length == 0) return DsResult(false, "名称不能为空", sessionId)
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return DsResult(false, "标定会话不存在", sessionId)
  var meta = File(dir!!, "metadata.jsonl")
  // The read and the rewrite hold calibMetaLock, so a detection line that the worker appends
  // meanwhile is not overwritten.
  calibMetaLock.lock()
  try {
    var lines = readAllLines(meta)
    if (lines.size == 0) return DsResult(false, "会话元数据为空", sessionId)
    var first = lines[0]
    var cid = strField(first, "cameraId")
    var ca = strField(first, "createdAt")
    var resW = numField(first, "resW")
    var resH = numField(first, "resH")
    var cw = numField(first, "cornersW")
    var chh = numField(first, "cornersH")
    var sq = numField(first, "squareMM")
    var newFirst = "{\"v\":1,\"id\":\"" + sessionId + "\",\"name\":\"" + jsonEscape(newName) + "\",\"cameraId\":\"" + jsonEscape(cid) + "\",\"resW\":" + resW + ",\"resH\":" + resH + ",\"cornersW\":" + cw + ",\"cornersH\":" + chh + ",\"squareMM\":" + sq + ",\"createdAt\":\"" + ca + "\"}"
    try {
      var bw = BufferedWriter(OutputStreamWriter(FileOutputStream(meta), "UTF-8"))
      try {
        bw.write(newFirst)
        bw.newLine()
        var i = 1
        while (i < lines.size) {
          bw.write(lines[i])
          bw.newLine()
          i = i + 1
        }
        bw.flush()
      } finally {
        try { bw.close() } catch (e: Throwable) {}
      }
    } catch (e2: Throwable) {
      return DsResult(false, "重命名失败: " + e2.message, sessionId)
    }
  } finally {
    calibMetaLock.unlock()
  }
  return DsResult(true, "", sessionId)
}

// 会话列表（目录名降序）。
fun calibList(): CalibListResult {
  // Sessions are listed in the same descending name order as datasets. The counts come from
  // metadata, and the RMS comes from result.json when it exists (0 otherwise).
  var root = calibRoot()
  if (root == null) return CalibListResult(false, "存储目录不可用", UTSArray<CalibInfo>(), "")
  var out = UTSArray<CalibInfo>()
  var files = root.listFiles()
  if (files != null) {
    var i = 0
    while (i < files.size) {
      var j = i + 1
      while (j < files.size) {
        if (files[j].name.compareTo(files[i].name) > 0) {
          var t = files[i]
          files[i] = files[j]
          files[j] = t
        }
        j = j + 1
      }
      i = i + 1
    }
    var k = 0
    while (k < files.size) {
      var d = files[k]
      if (d.isDirectory) {
        var first = readFirstLine(File(d, "metadata.jsonl"))
        if (first.length != 0) {
          var counts = calibCountFromMeta(d)
          var hasResult = File(d, "result.json").exists()
          var rms: Number = 0
          if (hasResult) rms = numField(readAllText(File(d, "result.json")), "rms_reproj_px")
          out.push(CalibInfo(d.name, strField(first, "name"), strField(first, "cameraId"), numField(first, "resW"), numField(first, "resH"), numField(first, "cornersW"), numField(first, "cornersH"), numField(first, "squareMM"), strField(first, "createdAt"), counts[0], counts[1], hasResult, rms))
        }
      }
      k = k + 1
    }
  }
  return CalibListResult(true, "", out, root.absolutePath)
}

// 会话详情：meta 首行 + 其余记录行 + result.json 全文。
fun calibDetail(sessionId: String): CalibDetail {
  // A missing metadata file still succeeds with an empty header and no records. result is "" until
  // a computation has written result.json.
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return CalibDetail(false, "标定会话不存在", "", "", UTSArray<String>(), "")
  var out = UTSArray<String>()
  var meta = File(dir!!, "metadata.jsonl")
  var metaLine = ""
  if (meta.exists()) {
    var lines = readAllLines(meta)
    var i = 0
    while (i < lines.size) {
      var ln = lines[i]
      if (i == 0) {
        metaLine = ln
      } else if (ln.trim().length > 0) {
        out.push(ln)
      }
      i = i + 1
    }
  }
  var resultFile = File(dir!!, "result.json")
  var result = if (resultFile.exists()) readAllText(resultFile) else ""
  return CalibDetail(true, "", dir!!.absolutePath, metaLine, out, result)
}

// 在后台线程启动标定计算。
fun calibCompute(sessionId: String): StartResult {
  // Flags are set before the thread starts, so a second call is refused straight away.
  // calibComputeRun clears calibComputing on each of its exit paths.
  if (calibComputing) return StartResult(false, "已有标定计算进行中")
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return StartResult(false, "标定会话不存在")
  calibComputing = true
  calibComputeCancel = false
  calibProgress = 0
  calibMsg = ""
  Thread(object : Runnable {
    override fun run() { calibComputeRun(sessionId) }
  }).start()
  return StartResult(true, "")
}

/**
 * Only sets a flag. The computation stops at its next image boundary; once calibrateCamera has
 * started, the result is still written.
 */
fun calibCancelCompute(): StartResult {
  if (!calibComputing) return StartResult(false, "没有进行中的计算")
  calibComputeCancel = true
  return StartResult(true, "")
}

// 张正友标定：逐图检测角点（进度 0~70），calibrateCamera 解内参，写 result.json。
fun calibComputeRun(sessionId: String) {
  // Reads the board from the header and finds corners in every file of images/ in name order. It
  // needs at least 4 detected views, then runs calibrateCamera and writes result.json atomically.
  // Every exit sets calibComputing false and leaves a message in calibMsg.
  try {
    calibProgress = 0
    calibMsg = "初始化…"
    if (!cvReady()) {
      calibComputing = false
      calibMsg = "OpenCV 初始化失败"
      return
    }
    var dir = calibDir(sessionId)
    if (dir == null) {
      calibComputing = false
      calibMsg = "会话不存在"
      return
    }
    var head = readFirstLine(File(dir, "metadata.jsonl"))
    if (head.length == 0) {
      calibComputing = false
      calibMsg = "会话元数据缺失"
      return
    }
    var cornersW = numField(head, "cornersW").toInt()
    var cornersH = numField(head, "cornersH").toInt()
    var square = numField(head, "squareMM")
    var camId = strField(head, "cameraId")
    // Rechecks the header values, because the file could hold values that calibStart would refuse,
    // or no values at all.
    if (cornersW < 3 || cornersH < 3 || !(square.toDouble() > 0)) {
      calibComputing = false
      calibMsg = "棋盘参数无效"
      return
    }
    // Every file in images/ is processed, not only .jpg. Files that imread cannot decode count as
    // undetected images.
    var files = File(dir, "images").listFiles()
    if (files == null || files.size == 0) {
      calibComputing = false
      calibMsg = "没有采集图片"
      return
    }
    // 文件名升序
    var i = 0
    // Ascending name order matches capture order because names start with the zero-padded sequence
    // number.
    while (i < files.size) {
      var j = i + 1
      while (j < files.size) {
        if (files[j].name.compareTo(files[i].name) < 0) {
          var t = files[i]
          files[i] = files[j]
          files[j] = t
        }
        j = j + 1
      }
      i = i + 1
    }
    var total = files.size
    // 棋盘角点的物理坐标（z=0 平面）
    var objList = ArrayList<Point3>()
    // Builds corner positions row by row in millimetres on the z=0 plane, in the same order that
    // findChessboardCorners reports them. For example, 9x6 corners at 25 mm run from (0,0) to
    // (200,125).
    var r = 0
    while (r < cornersH) {
      var c = 0
      while (c < cornersW) {
        objList.add(Point3(c * square.toDouble(), r * square.toDouble(), 0.0))
        c = c + 1
      }
      r = r + 1
    }
    var objPts = MatOfPoint3f()
    objPts.fromList(objList)
    var imgPtsList = ArrayList<Mat>()
    var objPtsList = ArrayList<Mat>()
    var usedNames = ArrayList<String>()
    var imageLines = ArrayList<String>()
    var imgW = 0
    var imgH = 0
    var cancelled = false
    i = 0
    while (i < total) {
      // Checked before each image. A cancel sets the message to cancelled and frees the collected
      // corners without writing anything.
      if (calibComputeCancel) {
        cancelled = true
        break
      }
      var name = files[i].name
      var gray = Imgcodecs.imread(files[i].absolutePath, Imgcodecs.IMREAD_GRAYSCALE)
      var detected = 0
      try {
        if (!gray.empty()) {
          // The image size given to calibrateCamera comes from the first readable image only.
          if (imgW == 0) {
            imgW = gray.cols()
            imgH = gray.rows()
          }
          var corners = MatOfPoint2f()
          if (Calib3d.findChessboardCorners(gray, CvSize(cornersW.toDouble(), cornersH.toDouble()), corners, Calib3d.CALIB_CB_ADAPTIVE_THRESH or Calib3d.CALIB_CB_NORMALIZE_IMAGE)) {
            // Refines the corners to sub-pixel accuracy with an 11x11 search window. It stops
            // after 30 iterations or when a step is below 0.1.
            Imgproc.cornerSubPix(gray, corners, CvSize(11.0, 11.0), CvSize(-1.0, -1.0), TermCriteria(TermCriteria.COUNT + TermCriteria.EPS, 30, 0.1))
            imgPtsList.add(corners)
            objPtsList.add(objPts)
            usedNames.add(name)
            detected = 1
          } else {
            try { corners.release() } catch (e: Throwable) {}
          }
        }
      } catch (e: Throwable) {
        detected = 0
      }
      try { gray.release() } catch (e: Throwable) {}
      imageLines.add("{\"file\":\"images/" + name + "\",\"detected\":" + detected + "}")
      i = i + 1
      // Integer progress over the first 70 points. For example, 7 of 20 images gives 490/20 = 24.
      calibProgress = i * 70 / total
      calibMsg = "检测角点 " + i + "/" + total
    }
    if (cancelled) {
      try { objPts.release() } catch (e: Throwable) {}
      for (m in imgPtsList) try { m.release() } catch (e: Throwable) {}
      calibComputing = false
      calibMsg = "已取消"
      return
    }
    // With fewer than 4 detected views the message reports how many were usable out of the total.
    if (imgPtsList.size < 4) {
      try { objPts.release() } catch (e: Throwable) {}
      for (m in imgPtsList) try { m.release() } catch (e: Throwable) {}
      calibComputing = false
      calibMsg = "有效图片不足（" + imgPtsList.size + "/" + total + "），请补拍"
      return
    }
    calibMsg = "解算内参…"
    calibProgress = 75
    var cameraMatrix = Mat(3, 3, CvType.CV_64FC1)
    var distCoeffs = Mat(5, 1, CvType.CV_64FC1)
    var rvecs = ArrayList<Mat>()
    var tvecs = ArrayList<Mat>()
    // Flags 0 gives the default 5-coefficient model. The return value is the RMS reprojection
    // error in pixels, and rvecs/tvecs come out in the order of imgPtsList.
    var rms: Number = Calib3d.calibrateCamera(objPtsList, imgPtsList, CvSize(imgW.toDouble(), imgH.toDouble()), cameraMatrix, distCoeffs, rvecs, tvecs, 0)
    calibProgress = 88
    // Only fx, fy, cx and cy are read. The matrix is written back with skew 0 and a last row of
    // 0,0,1.
    var fx = cameraMatrix.get(0, 0)[0]
    var cx = cameraMatrix.get(0, 2)[0]
    var fy = cameraMatrix.get(1, 1)[0]
    var cy = cameraMatrix.get(1, 2)[0]
    var dist = ArrayList<Double>()
    var k = 0
    while (k < 5) {
      dist.add(distCoeffs.get(k, 0)[0])
      k = k + 1
    }
    // 每张图一条记录；检出的附上外参 rvec/tvec
    var imagesJson = ""
    var di = 0
    k = 0
    // The detected lines in imageLines and the entries of usedNames are in the same order. di
    // therefore pairs each detected image with its own rvec and tvec.
    while (k < imageLines.size) {
      if (k > 0) imagesJson = imagesJson + ","
      var ln = imageLines[k]
      if (ln.indexOf("\"detected\":1") >= 0 && di < usedNames.size) {
        var rv = rvecs[di]
        var tv = tvecs[di]
        imagesJson = imagesJson + "{\"file\":\"images/" + usedNames[di] + "\",\"detected\":1,\"rvec\":[" + rv.get(0, 0)[0] + "," + rv.get(1, 0)[0] + "," + rv.get(2, 0)[0] + "],\"tvec\":[" + tv.get(0, 0)[0] + "," + tv.get(1, 0)[0] + "," + tv.get(2, 0)[0] + "]}"
        di = di + 1
      } else {
        imagesJson = imagesJson + ln
      }
      k = k + 1
    }
    // ISO-8601 with the zone offset, and Locale.US for stable digits.
    var fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    var json = "{\"method\":\"zhang\",\"camera_id\":\"" + jsonEscape(camId) + "\",\"resolution\":[" + imgW + "," + imgH + "],\"board\":{\"pattern\":\"chessboard\",\"inner_corners\":[" + cornersW + "," + cornersH + "],\"square_size_mm\":" + square + "},\"camera_matrix\":[[" + fx + ",0," + cx + "],[0," + fy + "," + cy + "],[0,0,1]],\"dist_coeffs\":[" + dist[0] + "," + dist[1] + "," + dist[2] + "," + dist[3] + "," + dist[4] + "],\"rms_reproj_px\":" + rms + ",\"calibrated_at\":\"" + fmt.format(Date(nowMs())) + "\",\"app_version\":\"" + jsonEscape(appVersion()) + "\",\"images\":[" + imagesJson + "]}"
    // writeFileText writes through a .tmp file, so an existing result.json stays as it was unless
    // the new one is fully written.
    if (!writeFileText(File(dir, "result.json"), json)) {
      calibComputing = false
      calibMsg = "写入结果失败"
    } else {
      calibComputing = false
      calibProgress = 100
      calibMsg = "完成：RMS=" + rms + "px（" + usedNames.size + " 张有效）"
    }
    // Native Mats are released after the result is recorded. An exception here reaches the catch
    // below, which only resets the flags again.
    try { objPts.release() } catch (e: Throwable) {}
    try { cameraMatrix.release() } catch (e: Throwable) {}
    try { distCoeffs.release() } catch (e: Throwable) {}
    k = 0
    while (k < imgPtsList.size) {
      try { imgPtsList[k].release() } catch (e: Throwable) {}
      k = k + 1
    }
    k = 0
    while (k < rvecs.size) {
      try { rvecs[k].release() } catch (e: Throwable) {}
      k = k + 1
    }
    k = 0
    while (k < tvecs.size) {
      try { tvecs[k].release() } catch (e: Throwable) {}
      k = k + 1
    }
  } catch (e: Throwable) {
    // Any exception ends the computation with its message. calibComputing is cleared so a new run
    // can start.
    calibComputing = false
    calibMsg = "计算异常: " + e.message
  }
}

// ═══════════════════════ 数据集↔标定关联 ═══════════════════════

// 复制标定 result.json → 数据集目录/calibration.json，并在 metadata 追加关联行。
fun datasetLinkCalib(datasetId: String, calibId: String): DsResult {
  // Copies the session's result.json text unchanged into the dataset as calibration.json, then
  // appends a link record. Calling it again overwrites the copy and adds another link line.
  var ds = dsDir(datasetId)
  if (ds == null || !ds!!.exists()) return DsResult(false, "数据集不存在", datasetId)
  var cd = calibDir(calibId)
  if (cd == null || !cd!!.exists()) return DsResult(false, "标定档案不存在", calibId)
  var resultFile = File(cd!!, "result.json")
  if (!resultFile.exists()) return DsResult(false, "该标定尚未完成计算", calibId)
  var text = readAllText(resultFile)
  if (text.length == 0) return DsResult(false, "读取标定结果失败", calibId)
  if (!writeFileText(File(ds!!, "calibration.json"), text)) return DsResult(false, "写入 calibration.json 失败", calibId)
  // The link line has a "file" key. Dataset record readers therefore see it alongside the capture
  // lines.
  if (!appendLine(File(ds!!, "metadata.jsonl"), "{\"link\":\"calibration\",\"calibId\":\"" + jsonEscape(calibId) + "\",\"file\":\"calibration.json\"}")) return DsResult(false, "写入元数据失败", calibId)
  return DsResult(true, "", calibId)
}

// 在数据集 metadata 追加标定不匹配的警告行。
fun calibMismatchNote(datasetId: String, expected: String, got: String): StartResult {
  // Only appends a warning record and changes nothing else. Both strings are escaped so they
  // cannot break the JSON line.
  var ds = dsDir(datasetId)
  if (ds == null || !ds!!.exists()) return StartResult(false, "数据集不存在")
  if (!appendLine(File(ds!!, "metadata.jsonl"), "{\"warn\":\"calib_mismatch\",\"expected\":\"" + jsonEscape(expected) + "\",\"got\":\"" + jsonEscape(got) + "\"}")) return StartResult(false, "写入元数据失败")
  return StartResult(true, "")
}

// ═══════════════════════ 标定结果导出 ═══════════════════════

// 文件名中非法字符替换为 _，最长 30 字符。
fun sanitizeFileName(s: String): String {
  // Replaces nine listed characters and every control character below 32 with '_'. An empty result
  // becomes the default name, and anything longer is cut to 30 UTF-16 units.
  var out = ""
  var i = 0
  while (i < s.length) {
    var c = s.charCodeAt(i)
    if (c != null) {
      var ch = c.toInt()
      if (ch != 47 && ch != 92 && ch != 58 && ch != 42 && ch != 63 && ch != 34 && ch != 60 && ch != 62 && ch != 124 && ch >= 32) {
        out = out + s.substring(i, i + 1)
      } else {
        out = out + "_"
      }
    }
    i = i + 1
  }
  if (out.length == 0) return "标定结果"
  if (out.length > 30) return out.substring(0, 30)
  return out
}

// 导出目录 export/（优先 getExternalFilesDir，退用 getFilesDir）。
fun fileExportRoot(): File? {
  // Exports go to a separate export/ directory under the same base that calibRoot uses.
  var ctx = appCtx()
  if (ctx == null) return null
  var base = ctx.getExternalFilesDir(null)
  if (base == null) base = ctx.filesDir
  if (base == null) return null
  var root = File(base, "export")
  if (!root.exists()) root.mkdirs()
  return root
}

// 把会话的 result.json 以会话名导出到 export/。
fun calibExportResult(sessionId: String): CalibExportResult {
  // The file name comes from the session's name after sanitizeFileName. Two sessions with the same
  // name therefore export to the same file.
  var root = fileExportRoot()
  if (root == null) return CalibExportResult(false, "存储目录不可用", "")
  var dir = calibDir(sessionId)
  if (dir == null || !dir!!.exists()) return CalibExportResult(false, "标定档案不存在", "")
  var resultFile = File(dir!!, "result.json")
  if (!resultFile.exists()) return CalibExportResult(false, "该档案尚未完成计算，无法导出", "")
  var text = readAllText(resultFile)
  if (text.length == 0) return CalibExportResult(false, "结果文件为空，导出中止", "")
  // An empty or missing name turns into the default name from sanitizeFileName.
  var fname = sanitizeFileName(strField(readFirstLine(File(dir!!, "metadata.jsonl")), "name")) + ".json"
  var out = File(root, fname)
  if (!writeFileText(out, text)) return CalibExportResult(false, "写入导出文件失败", "")
  return CalibExportResult(true, "", out.absolutePath)
}

// ═══════════════════════ JS 调用入口 ═══════════════════════
fun getCapabilitiesByJs(): CapsResult { return getCapabilities() }
/**
 * The ByJs functions are thin pass-throughs that the host calls; each one returns the underlying
 * function's result unchanged.
 */
fun startPreviewByJs(cfg: UTSJSONObject): StartResult { return startPreview(cfg) }
fun stopPreviewByJs(): StartResult { return stopPreview() }
fun getStatusByJs(): StatusResult { return getStatus() }
fun capturePhotoByJs(datasetId: String): CaptureResult { return capturePhoto(datasetId) }
fun datasetCreateByJs(name: String, type: String, note: String, cameraId: String): DsResult { return datasetCreate(name, type, note, cameraId) }
fun datasetListByJs(): DsListResult { return datasetList() }
fun datasetDeleteByJs(id: String): DsResult { return datasetDelete(id) }
fun datasetDetailByJs(id: String): DsDetail { return datasetDetail(id) }
fun datasetRenameByJs(id: String, newName: String, newNote: String): DsResult { return datasetRename(id, newName, newNote) }

fun calibStartByJs(cameraId: String, cornersW: Int, cornersH: Int, squareMM: Number): DsResult { return calibStart(cameraId, cornersW, cornersH, squareMM) }
fun calibResumeByJs(sessionId: String): StartResult { return calibResume(sessionId) }
fun calibLeaveByJs(): StartResult { return calibLeave() }
fun calibCaptureByJs(sessionId: String): CaptureResult { return calibCapture(sessionId) }
fun calibRemoveImageByJs(sessionId: String, file: String): StartResult { return calibRemoveImage(sessionId, file) }
fun calibDeleteSessionByJs(sessionId: String): DsResult { return calibDeleteSession(sessionId) }
fun calibRenameByJs(sessionId: String, newName: String): DsResult { return calibRename(sessionId, newName) }

fun calibListByJs(): CalibListResult { return calibList() }
fun calibDetailByJs(sessionId: String): CalibDetail { return calibDetail(sessionId) }
fun calibComputeByJs(sessionId: String): StartResult { return calibCompute(sessionId) }
fun calibCancelComputeByJs(): StartResult { return calibCancelCompute() }

fun datasetLinkCalibByJs(datasetId: String, calibId: String): DsResult { return datasetLinkCalib(datasetId, calibId) }
fun calibMismatchNoteByJs(datasetId: String, expected: String, got: String): StartResult { return calibMismatchNote(datasetId, expected, got) }

fun calibExportResultByJs(sessionId: String): CalibExportResult { return calibExportResult(sessionId) }

/**
 * Used by pickPreviewSize to compare areas. Because the larger value is subtracted from, the
 * result is never negative.
 */
fun absDiff(a: Int, b: Int): Int {
  if (a > b) return a - b
  return b - a
}

// 判断 f 是否位于 base 目录之内（按规范路径比较）。
private fun isInsideDir(base: File, f: File): Boolean {
  try {
    var b = base.canonicalPath
    var p = f.canonicalPath
    // The separator suffix makes the base directory itself and sibling prefixes fail. For example,
    // base /x/cb_1 does not contain /x/cb_10/a.jpg, but does contain /x/cb_1/images/a.jpg.
    return p.startsWith(b + File.separator)
  } catch (e: Throwable) {
    return false
  }
}
