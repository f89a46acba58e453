/**
 * aimc-ipcamsim —— UTS Android 原生插件,把手机摄像头模拟为一路 ONVIF IPCamera。
 *
 * 一个进程内同时跑:
 * - RTSP server(默认 8554)
 * - ONVIF HTTP/SOAP server(默认 8080)+ WS-Security UsernameToken 校验
 * - WS-Discovery 组播应答(UDP 3702)
 */

package uts.sdk.modules.aimcIpcamsim

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Range
import android.view.Surface
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.text.Charsets

var serviceClassAvailable = false

var coreLock: ReentrantLock = ReentrantLock()
/**
 * Atomic, so other threads can read or flip it without holding coreLock.
 */
var running = AtomicBoolean(false)
var stateStr: String = "idle"
var errDetail: String = ""      // 最近 error 信息
var startedAtMs: Long = 0               // 启动时刻

// --- 当前生效参数 ---
var cfgFacing: String = "back"
var cfgWidth: Int = 1280
var cfgHeight: Int = 720
var cfgFps: Int = 25
var cfgBitrate: Int = 2_500_000
/**
 * Declared as Number rather than Int, so a fractional number of seconds can be stored.
 */
var cfgGopSec: Number = 2
var cfgProfile: String = "baseline"
var cfgRateMode: String = "cbr"
var cfgRtspPort: Int = 8554
var cfgOnvifEnabled: Boolean = true
var cfgOnvifPort: Int = 8080
var cfgDiscoveryEnabled: Boolean = true
var cfgMaxClients: Int = 4
var cfgAuthEnabled: Boolean = false       // 默认不要求认证
var cfgAuthUser: String = "admin"
var cfgAuthPass: String = ""
var cfgDeviceName: String = "AIMC-IPCam"
var cfgNetworkName: String = ""

// --- 音频采集 ---
var audioRecord: AudioRecord? = null
var audioActive: Boolean = false
var audioCodec: MediaCodec? = null
var audioSamples: Long = 0
var audioCsd: ByteArray? = null
var pcmChunk: ByteArray? = null

var cfgAudioEnabled: Boolean = true
var cfgAudioSampleRate: Int = 44100

var cfgAudioBitrate: Int = 64000

var exitIp: String = ""
var exitIfName: String = ""

// --- 相机与编码器 ---
var cameraThread: HandlerThread? = null
var cameraHandler: Handler? = null
var cameraDevice: CameraDevice? = null
var captureSession: CameraCaptureSession? = null
var imageReader: ImageReader? = null
var codec: MediaCodec? = null
var encSurface: Surface? = null

var imgLock: ReentrantLock = ReentrantLock()
var encColorFormat: Int = Int.MIN_VALUE
var encColorName: String = ""
var latestImage: Image? = null
var ptsUs: Long = 0
var lastFrameAtMs: Long = 0

// --- 颜色转换缓冲区 ---
var nv12Buf: ByteArray? = null
var nv21Buf: ByteArray? = null
var yScratch: ByteArray? = null
var uScratch: ByteArray? = null
var vScratch: ByteArray? = null
var planarBuf: ByteArray? = null

// --- 不带起始码的 SPS / PPS ---
var spsBare: ByteArray? = null
var ppsBare: ByteArray? = null

// --- 预览 ---
var lastJpeg: ByteArray? = null
var lastJpegAtMs: Long = 0

var lastEncOutAtMs: Long = 0

var previewThread: Thread? = null
var previewSnap: ByteArray? = null
var snapshotAtMs: Long = 0

// --- 编码降级说明 ---
var codecDegradeNote: String = ""

var previewPending = AtomicBoolean(false)

// --- 音频降级说明 ---
var audioNote: String = ""

// --- 网络服务 ---
var rtspServer: ServerSocket? = null
var onvifServer: ServerSocket? = null
var discSocket: MulticastSocket? = null
var mcastLock: WifiManager.MulticastLock? = null
var helperThreads = ArrayList<Thread>()

/**
 * Copy-on-write list, so loops over clients see a fixed snapshot and never throw
 * ConcurrentModificationException while another thread adds or removes one. Every add or remove
 * copies the whole array.
 */
var rtspClients = CopyOnWriteArrayList<RtspClient>()

/**
 * Generated once when this file's state is first initialised, so it differs on every process start
 * unless reassigned.
 */
var deviceUuid: String = UUID.randomUUID().toString()

// --- 诊断计数器 ---
var bytesSent = AtomicLong(0)
var framesSent = AtomicLong(0)
var framesDropped = AtomicLong(0)

// --- 客户端计数器 ---
var clientCounter = AtomicLong(0)

// --------- Context / 基础工具 ---------
fun appCtx(): Context? {
	try {
		val c = UTSAndroid.getAppContext()
		if (c != null) return c
	} catch (e: Throwable) {}
	try {
		return UTSAndroid.getUniActivity()
	} catch (e: Throwable) {}
	return null
}

fun setState(s: String, detail: String) {
	coreLock.lock()
	try {
		stateStr = s
		if (detail.length > 0) errDetail = detail
	} finally {
		coreLock.unlock()
	}
}

fun getState(): String {
	coreLock.lock()
	try { return stateStr } finally { coreLock.unlock() }
}

fun strToInt(s: String, def: Int): Int {
	val t = s.trim()
	if (t.length == 0) return def
	var neg = false
	var i = 0
	if (t.substring(0, 1) == "-") { neg = true; i = 1 }
	var v = 0
	// A lone "-" has no digits and yields the default.
	if (i >= t.length) return def
	var k = i
	while (k < t.length) {
		val ch = t[k]
		val cc = ch.code
		if (cc < 48 || cc > 57) return def
		// 再乘 10 必然超过上限, 提前返回以免整数溢出
		if (v > 107374182) return def
		v = v * 10 + (cc - 48)
		k++
	}
	if (v > 1073741823) return def
	if (neg) return 0 - v
	return v
}

fun bytesToString(arr: ByteArray, len: Int): String {
	return String(arr, 0, len, Charsets.UTF_8)
}

fun b64Of(arr: ByteArray?): String {
	if (arr == null) return ""
	try {
		// NO_WRAP yields a single line with no line breaks.
		return Base64.encodeToString(arr, Base64.NO_WRAP)
	} catch (e: Throwable) {
		return ""
	}
}

fun hex2(v: Int): String {
	val hex = "0123456789abcdef"
	// Only the low 8 bits are used: 0x1a5 gives "a5" and -1 gives "ff".
	return hex.substring((v shr 4) and 0xf, ((v shr 4) and 0xf) + 1) + hex.substring(v and 0xf, (v and 0xf) + 1)
}

fun nowMs(): Long { return System.currentTimeMillis() }

fun xmlTagValue(s: String, tag: String): String {
	val open1 = "<" + tag + ">"
	var i = s.indexOf(open1)
	if (i >= 0) {
		val vs = i + open1.length
		// The value runs up to the next '<'. A tag holding child elements therefore yields only
		// the text before its first child.
		val e = s.indexOf("<", vs)
		if (e >= 0) return s.substring(vs, e).trim()
	}
	// 带前缀: 例如 <c:ProductID>、<s:ProductID>
	val colonTag = ":" + tag
	var p = s.indexOf(colonTag)
	while (p >= 0) {
		val after = p + colonTag.length
		val ch = s.substring(after, if (after + 1 > s.length) s.length else after + 1)
		// Requiring '>' or a space after the name keeps a longer tag such as ProductIDx from
		// matching ProductID.
		if (ch == ">" || ch == " ") {
			val gt = s.indexOf(">", p)
			if (gt >= 0) {
				val vs = gt + 1
				val e = s.indexOf("<", vs)
				if (e >= 0) return s.substring(vs, e).trim()
			}
		}
		p = s.indexOf(colonTag, p + 1)
	}
	return ""
}

fun portFree(port: Int): Boolean {
	try {
		// The port is free only at the moment of the check, since the socket is closed again right
		// away.
		val s = ServerSocket(port)
		s.close()
		return true
	} catch (e: Throwable) {
		return false
	}
}

// --------- 网卡枚举 ---------
fun listNetworks(): UTSArray<NetIf> {
	val out = UTSArray<NetIf>()
	try {
		val en = java.net.NetworkInterface.getNetworkInterfaces()
		while (en.hasMoreElements()) {
			val ni = en.nextElement()
			try {
				// Only the up state is checked, so loopback addresses are included.
				if (!ni.isUp) continue
				val addrs = ni.getInetAddresses()
				while (addrs.hasMoreElements()) {
					val a = addrs.nextElement()
					val ip = a.getHostAddress()
					if (ip.indexOf(":") >= 0) continue // 仅 IPv4
					out.push(NetIf(ni.getName(), ip))
				}
			} catch (e: Throwable) {}
		}
	} catch (e: Throwable) {}
	return out
}

fun pickExitIp(name: String): Boolean {
	val ifs = listNetworks()
	// This returns false only when no up interface has an IPv4 address. Otherwise exitIp is always
	// set.
	if (ifs.length == 0) return false
	// 1) 优先匹配传入名称
	if (name.length > 0) {
		var i = 0
		while (i < ifs.length) {
			if (ifs[i].name == name) {
				exitIp = ifs[i].ip
				exitIfName = ifs[i].name
				return true
			}
			i++
		}
	}
	// 2) 其次取名称以 wlan 开头的网卡
	var i = 0
	while (i < ifs.length) {
		if (ifs[i].name.indexOf("wlan") == 0) {
			exitIp = ifs[i].ip; exitIfName = ifs[i].name; return true
		}
		i++
	}
	// 3) 兜底取第一个可用 IPv4
	exitIp = ifs[0].ip; exitIfName = ifs[0].name
	return true
}

// --------- 相机参数 ---------
fun findCameraId(cm: CameraManager, facing: String): String {
	try {
		val ids = cm.getCameraIdList()
		var first = ""
		var i = 0
		while (i < ids.size) {
			val id = ids[i]
			if (first.length == 0) first = id
			val ch = cm.getCameraCharacteristics(id)
			val lf = ch.get(CameraCharacteristics.LENS_FACING)
			if (lf != null) {
				// Any facing other than "back" or "front", or no matching lens, falls back to the
				// first listed id. An empty string means no camera or an error.
				if (lf == CameraCharacteristics.LENS_FACING_BACK && facing == "back") return id
				if (lf == CameraCharacteristics.LENS_FACING_FRONT && facing == "front") return id
			}
			i++
		}
		return first
	} catch (e: Throwable) {
		return ""
	}
}

fun supportedSizesOf(cm: CameraManager, id: String): UTSArray<String> {
	val out = UTSArray<String>()
	try {
		val ch = cm.getCameraCharacteristics(id)
		val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
		if (map != null) {
			val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)
			var matched = 0
			var i = 0
			while (i < sizes.size) {
				val s = sizes[i]
				if (isPresetSize(s.width, s.height)) {
					out.push("${s.width}x${s.height}")
					matched++
				}
				i++
			}
			if (matched == 0) {
				// 兜底: 没有预设命中时, 随便给前几个
				val cap = if (sizes.size > 6) 6 else sizes.size
				var j = 0
				while (j < cap) {
					val s = sizes[j]
					out.push("${s.width}x${s.height}")
					j++
				}
			}
		}
	} catch (e: Throwable) {}
	return out
}

/**
 * An exact match leaves cfgWidth and cfgHeight untouched. Otherwise they are overwritten with the
 * size nearest in pixel count, the earliest one on ties. For 1280x720 (921600 px), 1280x960 (diff
 * 307200) wins over 640x480 (diff 614400).
 */
fun pickSize(cm: CameraManager, id: String, wantW: Int, wantH: Int): Boolean {
	try {
		val ch = cm.getCameraCharacteristics(id)
		val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
		if (map == null) return false
		val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)
		// 精确匹配
		var exact = false
		var i = 0
		val wantPix = wantW * wantH
		var bestIdx = -1
		var bestDx = -1
		while (i < sizes.size) {
			val s = sizes[i]
			if (s.width == wantW && s.height == wantH) { exact = true; break }
			val dx = s.width * s.height - wantPix
			val ad = if (dx < 0) 0 - dx else dx
			if (bestDx < 0 || ad < bestDx) { bestDx = ad; bestIdx = i }
			i++
		}
		if (exact) return true
		if (bestIdx >= 0) {
			val s = sizes[bestIdx]
			cfgWidth = s.width
			cfgHeight = s.height
			return true
		}
		return false
	} catch (e: Throwable) {
		return false
	}
}

fun pickFpsRange(ch: CameraCharacteristics): Range<Int>? {
	try {
		val ranges = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
		if (ranges == null || ranges.size == 0) return null
		var best = ranges[0]
		var bestDx = rangeFit(best, cfgFps)
		var i = 1
		while (i < ranges.size) {
			val r = ranges[i]
			val d = rangeFit(r, cfgFps)
			// Strict less-than keeps the earliest range on ties.
			if (d < bestDx) { bestDx = d; best = r }
			i++
		}
		return best
	} catch (e: Throwable) {
		return null
	}
}

/**
 * For fps 25: [15,30] scores 0+15=15, [30,30] scores 5+0=5, and [25,25] scores 0. A narrow range
 * close to the target beats a wide one that contains it.
 */
fun rangeFit(r: Range<Int>, fps: Int): Int {
	// fps 落在区间内时距离为 0; 否则按差值计
	var d = 0
	if (r.lower > fps) d += (r.lower - fps)
	if (r.upper < fps) d += (fps - r.upper)
	// 区间越宽代价越大, 偏好窄区间
	d += (r.upper - r.lower)
	return d
}

// --------- 相机生命周期 ---------
fun openCameraAndSession(): Boolean {
	val ctx = appCtx()
	if (ctx == null) { errDetail = "无法获取应用上下文"; return false }
	val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
	val cameraId = findCameraId(cm, cfgFacing)
	if (cameraId.length == 0) { errDetail = "未找到可用摄像头"; return false }
	if (!pickSize(cm, cameraId, cfgWidth, cfgHeight)) {
		errDetail = "所选分辨率不受支持"; return false
	}

	val perm = Manifest.permission.CAMERA
	if (ctx.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
		errDetail = "未授予相机权限"; return false
	}

	// HandlerThread
	val th = HandlerThread("aimc-ipcam-cam")
	th.start()
	cameraThread = th
	// Callbacks run on this dedicated looper, not on the calling thread. The awaits below block
	// the caller, so callbacks posted to it could never run and every wait would time out.
	cameraHandler = Handler(th.looper)

	val latch = CountDownLatch(1)
	try {
		cm.openCamera(cameraId, CamOpenCallback(latch), cameraHandler)
	} catch (e: Throwable) {
		errDetail = "openCamera 异常: " + e.message
		return false
	}
	// If the open callback has not counted down within 3 seconds, this gives up. cameraDevice
	// stays unchecked then.
	try { if (!latch.await(3, TimeUnit.SECONDS)) { errDetail = "打开相机超时"; return false } } catch (e: Throwable) { errDetail = "打开相机被中断"; return false }
	if (cameraDevice == null) {
		// setState never clears errDetail when given an empty detail. A message already present
		// here is kept in place of the generic one.
		if (errDetail.length == 0) errDetail = "打开相机失败"
		return false
	}

	// ImageReader + Surface
	try {
		// At most 4 images can be held from this reader at once. The frame listener has to close
		// each image, or the camera stalls once 4 are held.
		imageReader = ImageReader.newInstance(cfgWidth, cfgHeight, ImageFormat.YUV_420_888, 4)
	} catch (e: Throwable) {
		errDetail = "创建 ImageReader 失败: " + e.message
		return false
	}
	try {
		imageReader!!.setOnImageAvailableListener(ImgAvailCb(), cameraHandler)
	} catch (e: Throwable) {
		errDetail = "注册帧回调失败: " + e.message
		return false
	}

	// session
	val sessLatch = CountDownLatch(1)
	val sessCb = SessionCb(sessLatch)
	try {
		val surfaces = mutableListOf<Surface>()
		// Every surface added as a request target below must also be one of the session outputs.
		// Keep this list and the addTarget calls in step.
		if (encSurface != null) surfaces.add(encSurface!!)
		surfaces.add(imageReader!!.getSurface())
		cameraDevice!!.createCaptureSession(surfaces, sessCb, cameraHandler)
	} catch (e: Throwable) {
		errDetail = "创建会话异常: " + e.message
		return false
	}
	try { if (!sessLatch.await(3, TimeUnit.SECONDS)) { errDetail = "相机会话配置超时"; return false } } catch (e: Throwable) { errDetail = "会话配置被中断"; return false }
	// The latch only shows that a session callback fired. Success is read from sessCb.ok and
	// captureSession.
	if (!sessCb.ok || captureSession == null) {
		if (errDetail.length == 0) errDetail = "相机会话配置失败"
		return false
	}

	// 下发重复采集请求
	try {
		val req = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
		req.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
		req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
		val ch = cm.getCameraCharacteristics(cameraId)
		val fps = pickFpsRange(ch)
		if (fps != null) req.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps)
		if (encSurface != null) req.addTarget(encSurface!!)
		req.addTarget(imageReader!!.getSurface())
		captureSession!!.setRepeatingRequest(req.build(), null, cameraHandler)
	} catch (e: Throwable) {
		errDetail = "下发采集请求失败: " + e.message
		return false
	}
	return true
}

// ==================== encoder ====================


fun createEncoder(): Boolean {
    val f = MediaFormat.createVideoFormat("video/avc", cfgWidth, cfgHeight).apply {
        setInteger(MediaFormat.KEY_BIT_RATE, cfgBitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, cfgFps)
        setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, cfgGopSec.toFloat())
        // 码率模式：cbr 恒定码率(0) / 其他为可变码率(1)
        setInteger(MediaFormat.KEY_BITRATE_MODE,
            if (cfgRateMode == "cbr") 0 else 1)
        // Profile：main / high，其余按 Baseline
        setInteger(MediaFormat.KEY_PROFILE,
            if (cfgProfile == "main") MediaCodecInfo.CodecProfileLevel.AVCProfileMain
            else if (cfgProfile == "high") MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
            else MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
    }
    // 优先 Surface 零拷贝；失败则回退 ByteBuffer 内存转换；
    // 再失败则按 NV12 + VBR + 默认 Profile 重试一次；都失败才报错。
    return try {
        val c = MediaCodec.createEncoderByType("video/avc")
        c.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface must be created after configure and before start.
        val s = c.createInputSurface()
        c.start()
        codec = c; encSurface = s; codecDegradeNote = ""; true
    } catch (surfaceErr: Throwable) {
        // Surface 不可用 → 同一配置改用 flexible YUV 内存输入
        f.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        )
        try {
            val c1 = MediaCodec.createEncoderByType("video/avc")
            c1.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); c1.start()
            codec = c1; encSurface = null
            codecDegradeNote = "Surface 零拷贝不可用，已回退内存转换模式"
            true
        } catch (bufErr: Throwable) {
            try {
                // A fresh format that leaves out the profile and rate-mode keys of f, with NV12
                // input and bitrate mode 1.
                val bru = MediaFormat.createVideoFormat("video/avc", cfgWidth, cfgHeight)
                bru.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                )
                bru.setInteger(MediaFormat.KEY_BIT_RATE, cfgBitrate)
                bru.setInteger(MediaFormat.KEY_FRAME_RATE, cfgFps)
                bru.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, cfgGopSec.toFloat())
                bru.setInteger(MediaFormat.KEY_BITRATE_MODE, 1)
                val c2 = MediaCodec.createEncoderByType("video/avc")
                c2.configure(bru, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); c2.start()
                codec = c2; encSurface = null
                codecDegradeNote = "设备不支持所选 Profile/CBR，已降级为 VBR 默认 Profile（内存转换模式）"
                true
            } catch (vbrErr: Throwable) {
                // On total failure, codec and encSurface keep their previous values.
                errDetail = "创建 H.264 编码器失败（建议降低分辨率）: ${vbrErr.message}"; false
            }
        }
    }
}

/// 按当前分辨率分配帧缓冲，并清空行跨距暂存缓冲。
fun allocBuffers() {
    // Y plus quarter-size U and V: w*h*3/2.
    val size = cfgWidth * cfgHeight * 3 / 2
    nv12Buf = ByteArray(size); nv21Buf = ByteArray(size); planarBuf = ByteArray(size)
    yScratch = null; uScratch = null; vScratch = null
}

/// 相机 Image(YUV_420_888) → NV12 缓冲：按 rowStride 逐行拷贝，按 pixelStride 区分交错/平面色度。
/// 仅 ByteBuffer 模式调用；帧尺寸与配置不符时返回 false。
fun convertImageToNv12(img: Image): Boolean {
    val out = nv12Buf ?: return false
    val w = img.width; val h = img.height
    // Frames whose size differs from the configured size are dropped, not scaled.
    if (w != cfgWidth || h != cfgHeight) return false // 分辨率不匹配，跳过
    val planes = img.planes
    val yp = planes[0]; val up = planes[1]; val vp = planes[2]
    val yBuf = yp.buffer; val uBuf = up.buffer; val vBuf = vp.buffer
    yBuf.position(0); uBuf.position(0); vBuf.position(0)
    val yStride = yp.rowStride
    val ySize = w * h
    if (yStride == w) {
        yBuf.get(out, 0, ySize)
    } else {
        // Scratch arrays are kept between frames. They are reallocated only when the stride grows.
        val tmp = yScratch ?: ByteArray(yStride * h).also { yScratch = it }
        val tmpAdj = if (tmp.size < yStride * h) ByteArray(yStride * h).also { yScratch = it } else tmp
        // Reads only capacity() bytes, because the last Y row may not be padded out to the full
        // stride. Each row copy then takes just w bytes.
        yBuf.get(tmpAdj, 0, yBuf.capacity())
        for (r in 0 until h) System.arraycopy(tmpAdj, r * yStride, out, r * w, w)
    }
    val chromaH = h / 2
    val uStride = up.rowStride
    val uvPixStride = up.pixelStride // 2 = semi-planar (UV交错), 其他按 planar(U/V独立)
    if (uvPixStride == 2) {
        val s = uScratch ?: ByteArray(uStride * chromaH).also { uScratch = it }
        val uvTmp = if (s.size < uStride * chromaH) ByteArray(uStride * chromaH).also { uScratch = it } else s
        uBuf.get(uvTmp, 0, uBuf.capacity())
        for (r in 0 until chromaH) {
            // UV 交错: 从 U 面起点按行拷贝，即为 NV12 的 UV 行
            System.arraycopy(uvTmp, r * uStride, out, ySize + r * w, w)
        }
    } else {
        // planar: U面、V面各自独立，交错写入 NV12
        val vStride = vp.rowStride
        val uTmp = uScratch ?: ByteArray(uStride * chromaH).also { uScratch = it }
        val uAdj = if (uTmp.size < uStride * chromaH) ByteArray(uStride * chromaH).also { uScratch = it } else uTmp
        val vTmp = vScratch ?: ByteArray(vStride * chromaH).also { vScratch = it }
        val vAdj = if (vTmp.size < vStride * chromaH) ByteArray(vStride * chromaH).also { vScratch = it } else vTmp
        uBuf.get(uAdj, 0, uBuf.capacity())
        vBuf.get(vAdj, 0, vBuf.capacity())
        val half = w / 2
        for (r in 0 until chromaH) {
            for (c in 0 until half) {
                // Planar source: takes one byte from the U row and one from the V row for each
                // chroma sample pair.
                out[ySize + r * w + c * 2] = uAdj[r * uStride + c]
                out[ySize + r * w + c * 2 + 1] = vAdj[r * vStride + c]
            }
        }
    }
    return true
}

/// NV12(UV 交错) → NV21(VU 交错)：拷贝 Y，色度逐对交换。
fun nv12ToNv21() {
    val nv12 = nv12Buf ?: return
    val nv21 = nv21Buf ?: return
    val ySize = cfgWidth * cfgHeight
    System.arraycopy(nv12, 0, nv21, 0, ySize)
    var i = ySize
    while (i + 1 < nv12.size) { nv21[i] = nv12[i + 1]; nv21[i + 1] = nv12[i]; i += 2 }
}

/// NV12(UV 交错) → planar(I420/YV12, U面+V面独立)：先拷 Y，再按交错拆分 U/V。
/// @param uFirst true=I420(U先后V) / false=YV12(V先后U)
fun nv12ToPlanar(uFirst: Boolean) {
    val nv12 = nv12Buf ?: return
    val pl = planarBuf ?: return
    val w = cfgWidth; val h = cfgHeight
    val ySize = w * h
    val half = w / 2
    // For 1280×720, half is 640 and chromaSize is 360 × 640 = 230,400. The second chroma plane
    // starts at ySize + chromaSize.
    val chromaSize = (h / 2) * half
    System.arraycopy(nv12, 0, pl, 0, ySize)
    for (row in 0 until h / 2) {
        val srcRow = ySize + row * w
        val dstRow = ySize + row * half
        for (col in 0 until half) {
            val u = nv12[srcRow + col * 2]
            val v = nv12[srcRow + col * 2 + 1]
            if (uFirst) { pl[dstRow + col] = u; pl[dstRow + chromaSize + col] = v }
            else { pl[dstRow + col] = v; pl[dstRow + chromaSize + col] = u }
        }
    }
}

/// NV12 帧快照进预览缓冲并发出预览请求。
/// 限流：不超相机帧率，避免无谓拷贝。
fun snapshotPreview() {
    val now = nowMs()
    // At 25 fps the interval is 40 ms. Snapshots arriving sooner are skipped.
    val interval = (1000.0 / cfgFps).toLong()
    if (now - snapshotAtMs < interval) return
    val nv12 = nv12Buf ?: return
    var snap = previewSnap
    if (snap == null || snap.size != nv12.size) { snap = ByteArray(nv12.size); previewSnap = snap }
    System.arraycopy(nv12, 0, snap, 0, nv12.size)
    snapshotAtMs = now
    // Set only after the copy finishes, so the preview thread never sees a half-filled snapshot.
    previewPending.set(true)
}

/// 预览线程：快照 NV12 → NV21 → YuvImage 编码 JPEG，存入 lastJpeg
fun previewLoop() {
    while (running.get()) {
        // compareAndSet consumes the request, so each snapshot is encoded at most once.
        if (!previewPending.compareAndSet(true, false)) { try { Thread.sleep(4) } catch (_: Throwable) {}; continue }
        val snap = previewSnap ?: continue
        val nv21 = nv21Buf ?: continue
        // NV12 → NV21：色度逐对交换
        val ySize = cfgWidth * cfgHeight
        // Reads from the snapshot rather than nv12Buf, which the encode thread keeps overwriting.
        System.arraycopy(snap, 0, nv21, 0, ySize)
        var i = ySize
        while (i + 1 < snap.size) { nv21[i] = snap[i + 1]; nv21[i + 1] = snap[i]; i += 2 }
        try {
            val yuv = YuvImage(nv21, ImageFormat.NV21, cfgWidth, cfgHeight, null)
            val bos = ByteArrayOutputStream()
            // JPEG quality 45 out of 100.
            yuv.compressToJpeg(Rect(0, 0, cfgWidth, cfgHeight), 45, bos)
            val jpeg = bos.toByteArray()
            imgLock.lock()
            try { lastJpeg = jpeg; lastJpegAtMs = nowMs() } finally { imgLock.unlock() }
        } catch (_: Throwable) {}
    }
}

fun encodeLoop() {
    // 零拷贝 Surface 模式：相机直接把帧写进编码器 Surface，本线程只 drain 输出
    val useSurface = encSurface != null
    while (running.get()) {
        // 0) ByteBuffer 兜底模式才拿最新相机帧并转换（Surface 零拷贝模式跳过）
        if (!useSurface) {
            // Takes ownership of the newest frame and clears the slot under the lock. This thread
            // must then close it.
            val img: Image? = imgLock.withLock { latestImage.also { latestImage = null } }
            if (img != null) {
                try {
                    if (convertImageToNv12(img)) {
                        // pts 单调递增：取单调时钟微秒，不大于上一帧时 +1ms
                        val nowUs = System.nanoTime() / 1000L
                        // Keeps PTS strictly increasing even when the clock repeats. If the last
                        // pts was 5,000,000 us and nowUs is also 5,000,000, the frame gets
                        // 5,001,000.
                        ptsUs = if (nowUs > ptsUs) nowUs else ptsUs + 1000L
                        feedEncoder()
                        snapshotPreview()
                        lastFrameAtMs = nowMs()
                    }
                } catch (_: Throwable) {}
                // Closed whether or not conversion succeeded, so the camera buffer is always
                // returned.
                try { img.close() } catch (_: Throwable) {}
            }
        }
        // 1) 抽编码好的 NALU
        try { drainEncoder() } catch (_: Throwable) {}
        // 2) 空闲等待
        if (useSurface) {
            try { Thread.sleep(2) } catch (_: Throwable) {}
        } else if (latestImage == null) {
            try { Thread.sleep(2) } catch (_: Throwable) {}
        }
        // 3) 看门狗：长时间无相机帧则停止
        if (running.get() && lastFrameAtMs > 0 && nowMs() - lastFrameAtMs > 6000) {
            setState("error", "超过 6 秒未收到相机帧（可能被系统回收），已停止")
            stopInternal()
            break
        }
        // 看门狗：长时间无编码输出则视为编码器异常并停止
        if (running.get() && lastEncOutAtMs > 0 && nowMs() - lastEncOutAtMs > 8000) {
            setState("error", "超过 8 秒无编码输出（编码器异常），已停止")
            stopInternal()
            break
        }
    }
}

/// 首次调用时读出编码器输入色彩格式；若为 planar(I420/YV12)或 NV21，把 NV12 数据转换后再入队。
fun feedEncoder() {
    val c = codec ?: return
    val nv12 = nv12Buf ?: return
    if (encColorFormat == Int.MIN_VALUE) {
        // Marked -2 before reading, so a failed read is not retried on every frame. The else
        // branch then sends plain NV12.
        encColorFormat = -2
        try {
            val f = c.inputFormat
            encColorFormat = f.getInteger(MediaFormat.KEY_COLOR_FORMAT)
            encColorName = when (encColorFormat) {
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> "NV12"
                17 -> "NV21"
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> "I420"
                16 -> "YV12"
                else -> "vendor-0x" + Integer.toHexString(encColorFormat)
            }
        } catch (_: Throwable) { encColorName = "unknown" }
    }
    // 按输入实际布局选择要送入的缓冲
    val toSend = when (encColorFormat) {
        17 -> { nv12ToNv21(); nv21Buf ?: nv12 }
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> { nv12ToPlanar(true); planarBuf ?: nv12 }
        16 -> { nv12ToPlanar(false); planarBuf ?: nv12 }
        else -> nv12
    }
    // Waits up to 20 ms for an input slot. If none is free, the frame is dropped, but ptsUs has
    // already advanced.
    val inIdx = c.dequeueInputBuffer(20_000)
    if (inIdx < 0) return
    val inBuf = c.getInputBuffer(inIdx) ?: return
    inBuf.clear()
    // Full frame size, e.g. 1280×720 gives 1,382,400 bytes. ByteBuffer.put throws if the input
    // buffer is smaller, and encodeLoop catches that, so the frame is dropped.
    val len = cfgWidth * cfgHeight * 3 / 2
    inBuf.put(toSend, 0, len)
    c.queueInputBuffer(inIdx, 0, len, ptsUs, 0)
}

fun drainEncoder() {
    val c = codec ?: return
    while (true) {
        val info = MediaCodec.BufferInfo()
        // Timeout 0 makes this non-blocking. The loop drains until a negative index other than a
        // format change.
        val idx = c.dequeueOutputBuffer(info, 0)
        when {
            // A format change carries no buffer. The loop continues and the next dequeue runs.
            idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> captureCsdFromFormat(c.outputFormat)
            idx < 0 -> return
        }
        if (idx >= 0) {
            val buf = c.getOutputBuffer(idx)
            if (buf != null) {
                val isCsd = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                if (isCsd) {
                    // codec-config：Annex-B 格式的 SPS/PPS，切块后按 NAL 类型保存
                    val d = ByteArray(info.size)
                    buf.position(info.offset); buf.limit(info.offset + info.size); buf.get(d)
                    val nalus = splitNalus(d, d.size)
                    for (n in nalus) {
                        // The H.264 NAL type is the low 5 bits of the first byte, with 7 meaning
                        // SPS and 8 meaning PPS. This relies on splitNalus returning NALUs without
                        // start codes.
                        val t = (n[0].toInt() and 0x1F)
                        if (t == 7) spsBare = n
                        if (t == 8) ppsBare = n
                    }
                } else if (info.size > 0) {
                    // 视频帧按编码器 PTS 扇出
                    val d = ByteArray(info.size)
                    buf.position(info.offset); buf.limit(info.offset + info.size); buf.get(d)
                    fanoutEncoded(d, info.presentationTimeUs)
                    lastEncOutAtMs = nowMs()
                }
            }
            // Every dequeued index is released, even when the buffer is null, so the codec does
            // not run out of output slots.
            c.releaseOutputBuffer(idx, false)
        }
    }
}

// 从编码器输出格式的 csd-0 / csd-1 中取出 SPS / PPS
fun captureCsdFromFormat(f: MediaFormat) {
    try {
        val b0 = f.getByteBuffer("csd-0")
        if (b0 != null) {
            // Rewinds so that all bytes are copied even if the buffer was read before.
            b0.position(0)
            val arr = ByteArray(b0.remaining()); b0.get(arr, 0, arr.size)
            val parts = splitNalus(arr, arr.size)
            // Only the first NAL found in each csd buffer is kept.
            if (parts.size > 0) spsBare = parts[0]
        }
        val b1 = f.getByteBuffer("csd-1")
        if (b1 != null) {
            b1.position(0)
            val arr = ByteArray(b1.remaining()); b1.get(arr, 0, arr.size)
            val parts = splitNalus(arr, arr.size)
            if (parts.size > 0) ppsBare = parts[0]
        }
    } catch (e: Throwable) { }
}

// 按 00 00 01 起始码切分 Annex-B 数据，返回不含起始码的 NAL 单元
fun splitNalus(data: ByteArray, len: Int): ArrayList<ByteArray> {
    val res = ArrayList<ByteArray>()
    var start = -1
    var i = 0
    // The bound keeps the 3-byte start-code check inside len. Bytes before the first start code
    // are never emitted.
    while (i + 2 < len) {
        if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
            if (start >= 0) emitNalu(res, data, start, i)
            i += 3
            start = i
        } else {
            i++
        }
    }
    // The last NAL has no following start code, so it runs to len.
    if (start >= 0 && len > start) emitNalu(res, data, start, len)
    return res
}

// 去掉末尾的 0 字节（4 字节起始码的前导 0）后加入结果
fun emitNalu(res: ArrayList<ByteArray>, data: ByteArray, start: Int, endIn: Int) {
    var end = endIn
    while (end > start && data[end - 1].toInt() == 0) end--
    if (end > start) {
        val n = end - start
        val out = ByteArray(n)
        System.arraycopy(data, start, out, 0, n)
        res.add(out)
    }
}

// ── 音频：MediaCodec(AAC-LC) ＋ AudioRecord ──
// 音频任意环节失败即降级为纯视频推流。

// 启动音频采集 + AAC 编码线程。权限/支持性任一不具备 → 返回 false + 原因，不影响视频。
fun startAudio(): Boolean {
    audioActive = false
    val ctx = appCtx()
    if (ctx == null) { audioNote = "无法获取应用上下文，本次为纯视频推流"; return false }
    if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        audioNote = "未授予麦克风权限，本次为纯视频推流"; return false
    }
    val minBuf = try {
        AudioRecord.getMinBufferSize(cfgAudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    } catch (e: Throwable) { -1 }
    if (minBuf <= 0) { audioNote = "设备不支持该采样率录音，本次为纯视频推流"; return false }
    if (!createAudioEncoder()) return false
    var rec: AudioRecord? = null
    try {
        rec = AudioRecord(MediaRecorder.AudioSource.MIC, cfgAudioSampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        if (rec.state != AudioRecord.STATE_INITIALIZED) { audioNote = "初始化录音器失败（麦克风可能被占用），本次为纯视频推流"; return false }
        rec.startRecording()
    } catch (e: Throwable) {
        audioNote = "启动录音失败: " + e.message
        try { rec?.release() } catch (e2: Throwable) { }
        return false
    }
    audioRecord = rec
    // Cleared so that an ASC from an earlier session is not reused.
    audioCsd = null
    audioSamples = 0
    pcmChunk = ByteArray(2048)
    audioActive = true
    Thread { audioLoop() }.start()
    return true
}

// 录音 → 编码循环；读取连续失败超过 20 次或编码异常时降级
fun audioLoop() {
    var fails = 0
    while (running.get() && audioActive) {
        val r = audioRecord
        val buf = pcmChunk
        if (r == null || buf == null) break
        val n = try { r.read(buf, 0, 2048) } catch (e: Throwable) { return }
        // Only negative reads count as failures. The counter resets after a chunk has been
        // encoded.
        if (n < 0) { fails++; if (fails > 20) { degradeAudio("录音连续失败，音频已停止"); break }; continue }
        // A short sleep on empty reads keeps the loop from spinning.
        if (n == 0) { try { Thread.sleep(5) } catch (e: Throwable) { } ; continue }
        try {
            feedAudioEncoder(buf, n)
            drainAudioEncoder()
        } catch (e: Throwable) {
            degradeAudio("AAC 编码异常，音频已停止: " + e.message)
            break
        }
        fails = 0
    }
}

fun createAudioEncoder(): Boolean {
    return try {
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, cfgAudioSampleRate, 1)
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, cfgAudioBitrate)
        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        c.start()
        audioCodec = c
        true
    } catch (e: Throwable) {
        audioNote = "创建 AAC 编码器失败，本次为纯视频推流"; false
    }
}

fun degradeAudio(reason: String) {
    audioActive = false
    audioNote = reason
    try { audioRecord?.stop() } catch (e: Throwable) { }
    try { audioRecord?.release() } catch (e: Throwable) { }
    audioRecord = null
    try { audioCodec?.stop() } catch (e: Throwable) { }
    try { audioCodec?.release() } catch (e: Throwable) { }
    audioCodec = null
    pcmChunk = null
}

fun feedAudioEncoder(pcm: ByteArray, n: Int) {
    val c = audioCodec ?: return
    // If no input buffer frees up within 10 ms, this PCM chunk is dropped and the timestamp does
    // not advance.
    val inIdx = c.dequeueInputBuffer(10_000)
    if (inIdx >= 0) {
        val ib = c.getInputBuffer(inIdx)
        if (ib != null) {
            ib.clear()
            // Any part of the chunk beyond the buffer capacity is discarded.
            val len = if (n <= ib.capacity()) n else ib.capacity()
            ib.put(pcm, 0, len)
            // The timestamp in microseconds comes from the count of samples queued so far. At
            // 44100 Hz, 44100 samples give 1,000,000 µs.
            c.queueInputBuffer(inIdx, 0, len, audioSamples * 1_000_000L / cfgAudioSampleRate, 0)
            // 16-bit mono PCM uses 2 bytes per sample.
            audioSamples += (len / 2)
        }
    }
}

fun drainAudioEncoder() {
    val c = audioCodec ?: return
    while (true) {
        val info = MediaCodec.BufferInfo()
        // A timeout of 0 drains only what is ready, without blocking the recording loop.
        val outIdx = c.dequeueOutputBuffer(info, 0)
        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            captureAudioCsd(c.getOutputFormat())
            continue
        }
        if (outIdx < 0) break
        val ob = c.getOutputBuffer(outIdx)
        if (ob != null) {
            // The codec-config output is kept as the ASC and never passed to fanoutAudio.
            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                ob.position(info.offset); ob.limit(info.offset + info.size)
                val arr = ByteArray(info.size); ob.get(arr, 0, info.size)
                audioCsd = arr
            } else if (info.size > 0) {
                ob.position(info.offset); ob.limit(info.offset + info.size)
                val arr = ByteArray(info.size); ob.get(arr, 0, info.size)
                fanoutAudio(arr)
            }
        }
        c.releaseOutputBuffer(outIdx, false)
    }
}

fun captureAudioCsd(f: MediaFormat) {
    try {
        val b0 = f.getByteBuffer("csd-0") ?: return
        b0.position(0)
        val arr = ByteArray(b0.remaining()); b0.get(arr, 0, arr.size)
        audioCsd = arr
    } catch (e: Throwable) { }
}

fun audioCsdHex(): String {
    val csd = audioCsd
    if (csd != null && csd.size >= 2) {
        return hex2(csd[0].toInt() and 0xFF) + hex2(csd[1].toInt() and 0xFF)
    }
    // 尚无编码器给出的 ASC 时，按 AAC-LC、单声道与当前采样率拼出
    val idx = aacFreqIdx(cfgAudioSampleRate)
    // Builds a two-byte AudioSpecificConfig: 5 bits of object type 2 (AAC-LC), 4 bits of frequency
    // index, channel config 1, then 3 zero bits. An index of 4 gives 0x12 0x08.
    return hex2(((idx shr 1) or 0x10) and 0xFF) + hex2((((idx and 1) shl 7) or 8) and 0xFF)
}

// ── RTP 封装 ──
// 单个 RTP 包的最大字节数（含 12 字节 RTP 头）
val RTP_MAX = 1200
fun buildStapA(): ByteArray? {
    val sps = spsBare
    val pps = ppsBare
    if (sps == null || pps == null) return null
    val total = 1 + 2 + sps.size + 2 + pps.size
    // Returns null when the aggregate would exceed one packet. The IDR frame is then sent without
    // SPS/PPS ahead of it.
    if (total > RTP_MAX) return null
    val out = ByteArray(total); var ow = 0
    // STAP-A header: type 24 with the NRI bits copied from the SPS header. Each NAL then follows
    // with a 16-bit big-endian length.
    out[ow++] = ((sps[0].toInt() and 0x60) or 24).toByte()
    out[ow++] = ((sps.size shr 8) and 0xFF).toByte(); out[ow++] = (sps.size and 0xFF).toByte()
    System.arraycopy(sps, 0, out, ow, sps.size); ow += sps.size
    out[ow++] = ((pps.size shr 8) and 0xFF).toByte(); out[ow++] = (pps.size and 0xFF).toByte()
    System.arraycopy(pps, 0, out, ow, pps.size)
    return out
}

fun packetizeFrame(nalus: ArrayList<ByteArray>, isIdr: Boolean): ArrayList<Pkt> {
    val pkts = ArrayList<Pkt>()
    if (isIdr) { val st = buildStapA(); if (st != null) pkts.add(Pkt(st, false)) }
    for (i in nalus.indices) {
        val nalu = nalus[i]
        if (nalu.size <= RTP_MAX - 12) {
            val marker = (i == nalus.size - 1)
            pkts.add(Pkt(nalu, marker))
        } else {
            // FU-A 分片
            val nhFirst = nalu[0].toInt() and 0xFF
            val nri = nhFirst and 0x60
            val nt = nhFirst and 0x1F
            // Each fragment carries a 1-byte FU indicator and a 1-byte FU header after the 12-byte
            // RTP header. A 3000-byte NAL yields fragments of 1186, 1186 and 627 bytes.
            val payloadBudget = RTP_MAX - 12 - 2
            // Starts at 1 because the original NAL header is not sent. Its NRI and type are
            // carried in the FU indicator and FU header instead.
            var off = 1
            while (off < nalu.size) {
                var end = off + payloadBudget
                if (end >= nalu.size) end = nalu.size
                val fragLen = end - off
                val isStart = (off == 1); val isEnd = (end == nalu.size)
                val pkt = ByteArray(fragLen + 2)
                pkt[0] = (nri or 28).toByte()
                var fubyte = nt
                if (isStart) fubyte = fubyte or 0x80
                if (isEnd) fubyte = fubyte or 0x40
                pkt[1] = fubyte.toByte()
                System.arraycopy(nalu, off, pkt, 2, fragLen)
                // Within a frame, only the last fragment of the last NAL sets the RTP marker.
                pkts.add(Pkt(pkt, isEnd && (i == nalus.size - 1)))
                off = end
            }
        }
    }
    return pkts
}

/**
 * Split one encoded H.264 frame into RTP packets and send them to every
 * client that has requested PLAY.
 */
fun fanoutEncoded(data: ByteArray, pts: Long) {
    val nalus = splitNalus(data, data.size)
    if (nalus.size == 0) {
        return
    }
    // The NAL type is the low 5 bits of the first byte, and 5 is an IDR slice. Only the first NAL
    // of the frame is checked.
    val isIdr = (nalus[0][0].toInt() and 0x1f) == 5
    // RTP video clock is 90 kHz; pts is in microseconds.
    val ts90 = (pts * 9) / 100
    val pkts = packetizeFrame(nalus, isIdr)
    if (pkts.size == 0) {
        return
    }

    framesSent.incrementAndGet()

    for (c in rtspClients) {
        if (!c.playRequested) {
            continue
        }
        // A client waiting for a keyframe gets nothing until an IDR frame arrives, so its decoder
        // restarts from a complete reference.
        if (c.needIdr && !isIdr) {
            continue
        }
        if (c.transport != "tcp") {
            // ── UDP: per-packet datagrams ──────────────────────────
            // Each RTP packet goes out as its own datagram (no $-interleave framing).
            val out = ArrayList<ByteArray>(pkts.size)
            for (i in 0 until pkts.size) {
                val p = pkts[i]
                out.add(buildRtpPacket(c, p.data, ts90, p.marker))
            }
            var ok = true
            for (i in 0 until out.size) {
                try {
                    val ra = c.udpRemote
                    val sock = c.udpSocket
                    if (ra != null && sock != null) {
                        val b = out[i]
                        sock.send(DatagramPacket(b, b.size, ra))
                        bytesSent.addAndGet(b.size.toLong())
                    }
                } catch (e: Throwable) {
                    // A send failure skips the rest of this frame for this client. A partial frame
                    // is never followed by dependent frames, because of needIdr.
                    ok = false
                    framesDropped.incrementAndGet()
                    c.needIdr = true
                    requestSyncFrame()
                    break
                }
            }
            if (ok) {
                // This is reached when no send threw, so the client leaves keyframe-wait.
                c.needIdr = false
            }
            continue
        }
        // ── TCP: one interleaved block per frame, queued for the writer thread ──
        var total = 0
        // Each packet costs 4 interleave bytes, 12 RTP header bytes and its payload. A 1400-byte
        // payload takes 1416 bytes.
        for (p in pkts) { total += 4 + 12 + p.data.size }
        val wire = ByteArray(total)
        var pos = 0
        for (p in pkts) {
            val pktLen = 12 + p.data.size
            wire[pos] = 0x24; pos++ // $
            wire[pos] = c.interleaved.toByte(); pos++
            wire[pos] = ((pktLen shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (pktLen and 0xFF).toByte(); pos++
            // RTP header
            val seq = c.seq; c.seq = (c.seq + 1) and 0xFFFF
            wire[pos] = 0x80.toByte(); pos++
            wire[pos] = (if (p.marker) 0xE0 else 0x60).toByte(); pos++ // PT96 + M
            wire[pos] = ((seq shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (seq and 0xFF).toByte(); pos++
            wire[pos] = ((ts90 shr 24) and 0xFF).toByte(); pos++
            wire[pos] = ((ts90 shr 16) and 0xFF).toByte(); pos++
            wire[pos] = ((ts90 shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (ts90 and 0xFF).toByte(); pos++
            wire[pos] = ((c.ssrc shr 24) and 0xFF).toByte(); pos++
            wire[pos] = ((c.ssrc shr 16) and 0xFF).toByte(); pos++
            wire[pos] = ((c.ssrc shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (c.ssrc and 0xFF).toByte(); pos++
            p.data.copyInto(wire, pos)
            pos += p.data.size
        }
        // offer never blocks: a full queue means the client is too slow.
        val accepted = c.queue.offer(OutPkt(wire, c.interleaved, true))
        if (accepted) {
            c.needIdr = false
            c.overflowStreak = 0
        } else {
            // Frame dropped: wait for the next keyframe so the client never gets
            // a broken H.264 stream; close it after 30 overflows in a row.
            framesDropped.incrementAndGet()
            c.needIdr = true
            c.overflowStreak = c.overflowStreak + 1
            if (c.overflowStreak >= 30) {
                closeClient(c)
            } else {
                requestSyncFrame()
            }
        }
    }
}

/** Ask the encoder for a fresh keyframe. */
fun requestSyncFrame() {
    val cc = codec ?: return
    try {
        val p = Bundle()
        // Only the key matters here, so the value is 0.
        p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        cc.setParameters(p)
    } catch (e: Throwable) {
        // sync request is best-effort
    }
}

// ── RTSP / RTP serving ──────────────────────────────────────────────

fun buildRtpPacket(
    c: RtspClient,
    payload: ByteArray,
    ts90: Long,
    marker: Boolean
): ByteArray {
    val total = 12 + payload.size
    val buf = ByteArray(total)
    buf[0] = 0x80.toByte() // V=2 P=0 X=0 CC=0
    buf[1] = (if (marker) 0xE0 else 0x60).toByte() // PT=96 + M
    val seq = c.seq; c.seq = (c.seq + 1) and 0xFFFF
    buf[2] = ((seq shr 8) and 0xFF).toByte()
    buf[3] = (seq and 0xFF).toByte()
    buf[4] = ((ts90 shr 24) and 0xFF).toByte()
    buf[5] = ((ts90 shr 16) and 0xFF).toByte()
    buf[6] = ((ts90 shr 8) and 0xFF).toByte()
    buf[7] = (ts90 and 0xFF).toByte()
    buf[8]  = ((c.ssrc shr 24) and 0xFF).toByte()
    buf[9]  = ((c.ssrc shr 16) and 0xFF).toByte()
    buf[10] = ((c.ssrc shr 8) and 0xFF).toByte()
    buf[11] = (c.ssrc and 0xFF).toByte()
    payload.copyInto(buf, 12)
    return buf
}

/** RTP packet for one AAC payload (PT 97, marker set). */
fun buildAudioRtpPacket(
    c: RtspClient,
    payload: ByteArray,
    ts: Long
): ByteArray {
    val buf = ByteArray(12 + payload.size)
    buf[0] = 0x80.toByte()
    buf[1] = (0x80 or 97).toByte() // marker + PT97
    // Audio keeps its own sequence counter and SSRC, so the audio and video streams number
    // independently.
    val seq = c.aSeq; c.aSeq = (c.aSeq + 1) and 0xFFFF
    buf[2] = ((seq shr 8) and 0xFF).toByte()
    buf[3] = (seq and 0xFF).toByte()
    buf[4] = ((ts shr 24) and 0xFF).toByte()
    buf[5] = ((ts shr 16) and 0xFF).toByte()
    buf[6] = ((ts shr 8) and 0xFF).toByte()
    buf[7] = (ts and 0xFF).toByte()
    buf[8]  = ((c.aSsrc shr 24) and 0xFF).toByte()
    buf[9]  = ((c.aSsrc shr 16) and 0xFF).toByte()
    buf[10] = ((c.aSsrc shr 8) and 0xFF).toByte()
    buf[11] = (c.aSsrc and 0xFF).toByte()
    payload.copyInto(buf, 12)
    return buf
}

/** Send one AAC access unit to all clients that set up audio. */
fun fanoutAudio(aac: ByteArray) {
    if (aac.size > 8191) {
        return // AAC-hbr 13-bit length cap
    }
    // AU-Header-Section: AU-headers-length = 16 bits, then one AU-header
    // (13 size bits + 3 index bits set to 0), then the raw frame.
    val hdr = ByteArray(4 + aac.size)
    // This value is 16 bits, giving the AU-headers length in bits for exactly one AU-header.
    hdr[0] = 0; hdr[1] = 16
    // The size sits in the top 13 bits and the 3 index bits stay 0. A 300-byte frame gives 2400,
    // which is 0x0960.
    val len16 = (aac.size shl 3) and 0xFFFF
    hdr[2] = ((len16 shr 8) and 0xFF).toByte()
    hdr[3] = (len16 and 0xFF).toByte()
    aac.copyInto(hdr, 4)

    // Every client gets the same timestamp for this access unit. The RTP clock is the sample rate
    // advertised in the SDP.
    val ts = audioSamples
    for (c in rtspClients) {
        if (!c.playRequested || !c.audioOk) {
            continue
        }
        val pkt = buildAudioRtpPacket(c, hdr, ts)
        if (c.transport == "tcp") {
            // The offer result is ignored. When the queue is full, audio is dropped silently
            // without touching needIdr or overflowStreak.
            c.queue.offer(OutPkt(pkt, c.aInterleaved))
        } else {
            try {
                val ra = c.aUdpRemote
                val sock = c.aUdpSocket
                if (ra != null && sock != null) {
                    sock.send(DatagramPacket(pkt, pkt.size, ra))
                    bytesSent.addAndGet(pkt.size.toLong())
                }
            } catch (e: Throwable) {
                // drop this audio packet
            }
        }
    }
}

fun rtspAcceptLoop() {
    val srv = rtspServer ?: return
    while (running.get()) {
        val sock: Socket
        try {
            sock = srv.accept()
            // Dead-peer guard: a blocking read with no traffic for 120 s
            // throws instead of hanging forever.
            sock.setSoTimeout(120000)
            sock.setTcpNoDelay(true)
            // Refused sockets fall through to the 453 reply below.
            if (rtspClients.size < cfgMaxClients) {
                val c = RtspClient(sock)
                rtspClients.add(c)
                val rt = Thread { rtspReaderLoop(c) }
                val wt = Thread { rtspWriterLoop(c) }
                helperThreads.add(rt); helperThreads.add(wt)
                rt.start(); wt.start()
                continue
            }
        } catch (e: Throwable) {
            if (!running.get()) {
                return // server socket closed
            }
            // The pause keeps repeated accept errors from spinning the loop.
            try { Thread.sleep(50) } catch (e2: Throwable) { }
            continue
        }
        // Too many clients: refuse this one.
        try {
            val o = sock.getOutputStream()
            // CSeq is 0 because no request has been read from this socket yet.
            val msg = "RTSP/1.0 453 Not Enough Bandwidth\r\nCSeq: 0\r\n\r\n"
            o.write(msg.toByteArray(Charsets.UTF_8))
            sock.close()
        } catch (e: Throwable) { }
    }
}

/**
 * Blocking read of one line (at most 2048 bytes; CR is dropped, LF ends
 * the line) from the socket stream. null on EOF before any byte.
 */
@Throws(IOException::class)
fun sockReadLine(ins: InputStream): String? {
    val buf = ByteArray(2048)
    var n = 0
    // A line longer than 2048 bytes is returned cut off, and the remainder is read as the next
    // line.
    while (n < 2048) {
        val bRead = ins.read()
        if (bRead < 0) {
            return if (n == 0) null else bytesToString(buf, n)
        }
        if (bRead == 10) {
            return bytesToString(buf, n)
        }
        // A CR is dropped anywhere in the line, not only before LF.
        if (bRead != 13) {
            buf[n] = bRead.toByte()
            n++
        }
    }
    return bytesToString(buf, n)
}

/** Blocking reader: parse requests until the client disconnects. */
fun rtspReaderLoop(c: RtspClient) {
    try {
        val ins = c.socket.getInputStream()
        while (c.running && running.get()) {
            // Once playing, interleaved frames ($, channel, 16-bit length: RTCP receiver reports)
            // are read and discarded; anything else starts a request (PAUSE, GET_PARAMETER, ...).
            var first = ""
            if (c.playing) {
                val b = ins.read()
                if (b < 0) {
                    break // client closed the connection
                }
                if (b == 0x24) {
                    ins.read()
                    ins.skipNBytes(((ins.read() shl 8) or ins.read()).toLong())
                    continue
                }
                first = b.toChar().toString()
            }
            var line = sockReadLine(ins)
            if (line == null) {
                break // socket closed by client
            }
            line = first + line
            if (line.length == 0) continue // stray CRLF
            // The line is split on single spaces, with the method first and the URL second.
            val parts = line.split(" ")
            if (parts.size < 2) continue // not a request line we understand, ignore
            val method = parts[0]
            val url = parts[1]
            var cseq = "0"; var transport = ""; var auth = ""
            while (true) {
                line = sockReadLine(ins)
                if (line == null || line.length == 0) {
                    break // end of this request's headers
                }
                val lower = line.lowercase()
                // Header names are matched case-insensitively at the start of the line. Each
                // substring offset equals the key length, colon included.
                if (lower.indexOf("cseq:") == 0) {
                    cseq = line.substring(5).trim()
                } else if (lower.indexOf("transport:") == 0) {
                    transport = line.substring(10).trim()
                } else if (lower.indexOf("session:") == 0) {
                    // The Session value is read and discarded.
                    line.substring(8).trim()
                } else if (lower.indexOf("authorization:") == 0) {
                    auth = line.substring(14).trim()
                }
            }
            // This is stored before handling so that rtspSend echoes this request's CSeq.
            c.lastCseq = cseq
            rtspHandle(c, method, url, transport, auth)
        }
    } catch (e: Throwable) {
        // socket error / disconnect
    }
    // This runs on every exit, including disconnects and read timeouts.
    closeClient(c)
}

/**
 * Write one RTSP response (status line, CSeq, headers, optional body)
 * to the socket under the client's I/O lock; closes the client on failure.
 */
fun rtspSend(
    c: RtspClient,
    code: String,
    headers: String,
    body: String
) {
    try {
        var out = "RTSP/1.0 " + code + "\r\nCSeq: " + c.lastCseq + "\r\n" + headers
        if (body.length > 0) {
            // Content-Length counts UTF-8 bytes, not characters. For example, "é" counts as 2.
            out = out + "Content-Length: " + body.toByteArray(Charsets.UTF_8).size.toString() + "\r\n"
        }
        out = out + "\r\n"
        // Holding ioLock keeps this response from interleaving with other writes made under the
        // same lock.
        c.ioLock.lock()
        try {
            val o = c.socket.getOutputStream()
            o.write(out.toByteArray(Charsets.UTF_8))
            if (body.length > 0) {
                o.write(body.toByteArray(Charsets.UTF_8))
            }
            o.flush()
        } finally {
            c.ioLock.unlock()
        }
    } catch (e: Throwable) {
        closeClient(c)
    }
}

/** SDP built from the cached SPS/PPS (falls back to a default profile-level-id). */
fun buildSdp(): String {
    var fmtp = ""
    val sps = spsBare
    val pps = ppsBare
    if (sps != null && pps != null) {
        // sprop-parameter-sets is sent only when both SPS and PPS are cached.
        fmtp = ";sprop-parameter-sets=" + b64Of(sps) + "," + b64Of(pps)
    }
    var pl = "42e01f"
    // Bytes 1 to 3 after the NAL header become six hex digits. For example, 0x42 0xE0 0x1F gives
    // the default.
    if (sps != null && sps.size >= 4) {
        pl = hex2(sps[1].toInt() and 0xFF) + hex2(sps[2].toInt() and 0xFF) +
            hex2(sps[3].toInt() and 0xFF)
    }
    var s = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + cfgDeviceName + "\r\n"
    s = s + "c=IN IP4 0.0.0.0\r\n"
    s = s + "t=0 0\r\n"
    s = s + "m=video 0 RTP/AVP 96\r\n"
    s = s + "a=rtpmap:96 H264/90000\r\n"
    s = s + "a=fmtp:96 packetization-mode=1;profile-level-id=" + pl + fmtp + "\r\n"
    s = s + "a=control:trackID=0\r\n"
    if (audioActive) {
        val config = audioCsdHex()
        s = s + "m=audio 0 RTP/AVP 97\r\n"
        s = s + "a=rtpmap:97 mpeg4-generic/" + cfgAudioSampleRate + "/1\r\n"
        s = s + "a=fmtp:97 streamtype=5; profile-level-id=1; mode=AAC-hbr; config=" + config +
            "; sizelength=13; indexlength=3; indexdeltalength=3\r\n"
        s = s + "a=control:trackID=1\r\n"
    }
    return s
}

/** Port number following `key` in a Transport header (first of a "a-b" range), -1 when absent. */
fun parsePortIn(s: String, key: String): Int {
    val i = s.indexOf(key)
    if (i < 0) {
        return -1
    }
    val rest = s.substring(i + key.length)
    val n = rest.length
    // The token ends at the next ';' or at the end of the string.
    var j = rest.indexOf(";")
    if (j < 0) j = n
    val tok = rest.substring(0, j).trim()
    val d = tok.indexOf("-")
    // Using d > 0 means a leading '-' does not split the token. For "client_port=5000-5001" this
    // returns 5000, and a non-number returns -1.
    return strToInt(if (d > 0) tok.substring(0, d).trim() else tok, -1)
}

fun rtspHandle(c: RtspClient, method: String, url: String, transportH: String, authH: String) {
	// 鉴权检查（OPTIONS 放行）
	if (cfgAuthEnabled && method != "OPTIONS") {
		if (!checkBasicAuth(authH)) {
			rtspSend(c, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"AIMC-IPCam\"\r\n", "");
			return;
		}
	}
	if (method == "OPTIONS") {
		rtspSend(c, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER\r\n", "");
		return;
	}
	if (method == "DESCRIBE") {
		val sdp = buildSdp();
		val headers = "Content-Type: application/sdp\r\nContent-Base: rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/\r\n";
		rtspSend(c, "200 OK", headers, sdp);
		return;
	}
	if (method == "SETUP") {
		// 判断是视频还是音频 trackID
		val isAudio = url.indexOf("trackID=1") >= 0 || url.toLowerCase().indexOf("/audio") >= 0;
		if (isAudio && !audioActive) {
			// 音频会话不可用：客户端不应该 SETUP 已禁用的 trackID=1，直接拒绝
			rtspSend(c, "404 Not Found", "", "");
			return;
		}
		val tlow = transportH.toLowerCase();
		if (tlow.indexOf("tcp") >= 0) {
			val ile = parsePortIn(transportH, "interleaved=");
			if (isAudio) {
				c.aInterleaved = if (ile >= 0) ile else 2;
				c.audioOk = true;
				c.playRequested = false;
				val t = "Transport: RTP/AVP/TCP;unicast;interleaved=" + c.aInterleaved.toString() + "-" + (c.aInterleaved + 1).toString() + ";ssrc=" + c.aSsrc + "\r\nSession: " + c.id + ";timeout=60\r\n";
				rtspSend(c, "200 OK", t, "");
			} else {
				c.transport = "tcp";
				c.interleaved = if (ile >= 0) ile else 0;
				c.playRequested = false;
				val t = "Transport: RTP/AVP/TCP;unicast;interleaved=" + c.interleaved.toString() + "-" + (c.interleaved + 1).toString() + ";ssrc=" + c.ssrc + "\r\nSession: " + c.id + ";timeout=60\r\n";
				rtspSend(c, "200 OK", t, "");
			}
			return;
		}
		val cp = parsePortIn(transportH, "client_port=");
		if (cp <= 0) {
			rtspSend(c, "461 Unsupported Transport", "", "");
			return;
		}
		try {
			val us = DatagramSocket();
			val remote = InetSocketAddress(c.socket.inetAddress, cp);
			c.transport = "udp";
			if (isAudio) {
				c.aUdpRemote = remote;
				c.aUdpSocket = us;
				c.audioOk = true;
			} else {
				c.udpRemote = remote;
				c.udpSocket = us;
			}
			c.playRequested = false;
			val t = "Transport: RTP/AVP;unicast;client_port=" + cp.toString() + "-" + (cp + 1).toString() + ";server_port=" + us.localPort.toString() + "-" + (us.localPort + 1).toString() + ";ssrc=" + (if (isAudio) c.aSsrc else c.ssrc) + "\r\nSession: " + c.id + ";timeout=60\r\n";
			rtspSend(c, "200 OK", t, "");
		} catch (e: Throwable) {
			rtspSend(c, "461 Unsupported Transport", "", "");
		}
		return;
	}
	if (method == "PLAY") {
		c.playRequested = true;
		// PLAY 后下一帧请求关键帧
		c.playing = true;
		c.needIdr = true;
		var rtpInfo = "url=rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/trackID=0;seq=" + c.seq.toString() + ";rtptime=0";
		if (c.audioOk) rtpInfo = rtpInfo + ",url=rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/trackID=1;seq=" + c.aSeq.toString() + ";rtptime=0";
		val midTail = "Session: " + c.id + "\r\nRTP-Info: " + rtpInfo + "\r\n";
		rtspSend(c, "200 OK", midTail, "");
		return;
	}
	if (method == "PAUSE") {
		c.playRequested = false;
		rtspSend(c, "200 OK", "Session: " + c.id + "\r\n", "");
		return;
	}
	if (method == "TEARDOWN") {
		rtspSend(c, "200 OK", "Session: " + c.id + "\r\n", "");
		closeClient(c);
		return;
	}
	if (method == "GET_PARAMETER") {
		rtspSend(c, "200 OK", "", "");
		return;
	}
	rtspSend(c, "405 Method Not Allowed", "", "");
}

// ---------- RTP Writer ----------
fun rtspWriterLoop(c: RtspClient) {
	try {
		val os = c.socket.getOutputStream();
		val bos = java.io.BufferedOutputStream(os, 64 * 1024);
		while (c.running && running.get()) {
			// 最多等待 200ms
			var opt = c.queue.poll(200, TimeUnit.MILLISECONDS);
			if (opt == null) continue;
			// 锁住 OutputStream，防止交错写入
			c.ioLock.lock();
			try {
				// 批量消耗：一次 poll 后继续 poll 全部积压帧
				while (opt != null) {
					val pkt = opt;
					if (pkt.raw) {
						bos.write(pkt.data);
						c.sessionBytes += pkt.data.size;
						bytesSent.addAndGet(pkt.data.size.toLong());
					} else {
						// $<channel><len_hi><len_lo>data
						val hdr = ByteArray(4);
						hdr[0] = 0x24.toByte();
						hdr[1] = pkt.chan.toByte();
						val len = pkt.data.size;
						hdr[2] = ((len shr 8) and 0xFF).toByte();
						hdr[3] = (len and 0xFF).toByte();
						bos.write(hdr);
						bos.write(pkt.data);
						c.sessionBytes += 4 + pkt.data.size;
						bytesSent.addAndGet((4 + pkt.data.size).toLong());
					}
					opt = c.queue.poll();
				}
				bos.flush();
			} finally {
				c.ioLock.unlock();
			}
		}
	} catch (e: Throwable) {
		// ignore
	}
	closeClient(c);
}

fun closeClient(c: RtspClient) {
	if (!c.running) return;
	c.running = false;
	try {
		c.socket.close();
	} catch (e: Throwable) {}
	if (c.udpSocket != null) {
		try { c.udpSocket!!.close(); } catch (e: Throwable) {}
	}
	if (c.aUdpSocket != null) {
		try { c.aUdpSocket!!.close(); } catch (e: Throwable) {}
	}
	rtspClients.remove(c);
}

// ---------- Basic 鉴权（RTSP）----------
fun checkBasicAuth(authH: String): Boolean {
	if (authH.length == 0) return false;
	var idx = authH.toLowerCase().indexOf("basic");
	if (idx < 0) return false;
	val b64 = authH.substring(idx + 5).trim();
	try {
		val ab64 = Base64.decode(b64, Base64.DEFAULT);
		val plain = bytesToString(ab64, ab64.size);
		val expected = cfgAuthUser + ":" + cfgAuthPass;
		return plain == expected;
	} catch (e: Throwable) {
		return false;
	}
}

// ============================================================
// ONVIF 最小实现
// ============================================================

fun onvifAcceptLoop() {
	val server = onvifServer;
	if (server == null) return;
	while (running.get()) {
		try {
			val sock = server.accept();
			sock.soTimeout = 700;
			sock.tcpNoDelay = true;
			val t = Thread { onvifConn(sock) };
			helperThreads.add(t);
			t.start();
		} catch (e: Throwable) {
			if (!running.get()) return;
			try { Thread.sleep(50); } catch (e2: Throwable) {}
		}
	}
}

fun readUntilIdle(ins: InputStream): ByteArray {
	val baos = ByteArrayOutputStream();
	val buf = ByteArray(8192);
	try {
		while (true) {
			val n = ins.read(buf);
			if (n < 0) break;
			baos.write(buf, 0, n);
		}
	} catch (e: java.net.SocketTimeoutException) {
		// idle timeout — 视为请求读完
	} catch (e: Throwable) {}
	return baos.toByteArray();
}

fun onvifConn(sock: Socket) {
	try {
		var raw = readUntilIdle(sock.getInputStream());
		if (raw.size == 0) { sock.close(); return; }
		var reqStr = bytesToString(raw, raw.size);
		// 切分 head/body（用 \r\n\r\n 或 \n\n）
		var hdrEnd = reqStr.indexOf("\r\n\r\n");
		var head: String
		var body: String = "";
		if (hdrEnd >= 0) {
			head = reqStr.substring(0, hdrEnd);
			body = reqStr.substring(hdrEnd + 4);
		} else {
			hdrEnd = reqStr.indexOf("\n\n");
			if (hdrEnd >= 0) {
				head = reqStr.substring(0, hdrEnd);
				body = reqStr.substring(hdrEnd + 2);
			} else {
				head = reqStr;
			}
		}
		var hLow = head.toLowerCase();
		var isSnap = hLow.indexOf(" onvif-snapshot") >= 0 || hLow.indexOf("get /onvif-snapshot") == 0;
		if (isSnap) {
			serveSnapshot(sock);
			return;
		}
		var isMjpeg = hLow.indexOf("get /mjpeg") == 0 || hLow.indexOf(" /mjpeg") >= 0;
		if (isMjpeg) {
			serveMjpeg(sock);
			return;
		}
		// WS-Security 简要校验（仅当 AuthEnabled 时）
		if (cfgAuthEnabled && body.length > 0) {
			if (!checkWsAuth(body)) {
				val fault = onvifFault("Sender", "NotAuthorized", "客户端鉴权失败");
				onvifReply(sock, fault);
				sock.close();
				return;
			}
		}
		val action = onvifDispatch(body);
		onvifReply(sock, action);
		sock.close();
	} catch (e: Throwable) {
		try { sock.close(); } catch (e2: Throwable) {}
	}
}

fun serveSnapshot(sock: Socket) {
	try {
		val data: ByteArray? = imgLock.withLock { lastJpeg };
		if (data == null) {
			val h = "HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
			sock.getOutputStream().write(h.toByteArray());
		} else {
			val h = "HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + data.size.toString() + "\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n";
			sock.getOutputStream().write(h.toByteArray());
			sock.getOutputStream().write(data);
		}
		sock.getOutputStream().flush();
	} catch (e: Throwable) {}
	try { sock.close(); } catch (e: Throwable) {}
}

private val MJPEG_BOUNDARY: String = "aimcframe";

fun serveMjpeg(sock: Socket) {
	try {
		sock.tcpNoDelay = true;
		val os = sock.getOutputStream();
		// HTTP/1.0 + multipart/x-mixed-replace（MJPEG over HTTP）
		val head = "HTTP/1.0 200 OK\r\n" +
			"Content-Type: multipart/x-mixed-replace; boundary=" + MJPEG_BOUNDARY + "\r\n" +
			"Cache-Control: no-store\r\n" +
			"Connection: close\r\n\r\n";
		os.write(head.toByteArray());
		os.flush();
		var lastSentAt: Long = -1;
		var idleCount = 0;
		while (running.get()) {
			var snap: ByteArray? = null;
			var snapAt: Long = 0;
			imgLock.withLock {
				if (lastJpegAtMs != lastSentAt && lastJpeg != null) {
					snap = lastJpeg;
					snapAt = lastJpegAtMs;
				}
			}
			if (snap != null) {
				val part = "--" + MJPEG_BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + snap!!.size.toString() + "\r\n\r\n";
				os.write(part.toByteArray());
				os.write(snap!!);
				os.write("\r\n".toByteArray());
				os.flush();
				lastSentAt = snapAt;
				idleCount = 0;
			} else {
				idleCount++;
				if (idleCount > 120) break; // 连续 120 轮无新帧 → 退出
			}
			// 按 fps 节奏
			val sleepMs: Double = 1000.0 / cfgFps.toDouble();
			Thread.sleep(sleepMs.toLong());
		}
	} catch (e: Throwable) {}
	try { sock.close(); } catch (e: Throwable) {}
}

fun onvifReply(sock: Socket, body: String) {
	try {
		val bodyBytes = body.toByteArray();
		val http = "HTTP/1.1 200 OK\r\nContent-Type: application/soap+xml; charset=utf-8\r\nContent-Length: " +
			bodyBytes.size.toString() + "\r\nConnection: close\r\n\r\n";
		sock.getOutputStream().write(http.toByteArray());
		sock.getOutputStream().write(bodyBytes);
		sock.getOutputStream().flush();
	} catch (e: Throwable) {}
}

fun soapWrap(payload: String): String {
	return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
		"xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">" +
		"<s:Header><a:Action>http://www.w3.org/2005/08/addressing/fake</a:Action></s:Header>" +
		"<s:Body>" + payload + "</s:Body></s:Envelope>";
}

fun onvifFault(code: String, sub: String, text: String): String {
	var p = "<s:Fault><s:Code><s:Value>s:" + code + "</s:Value></s:Code>" +
		"<s:Reason><s:Text xml:lang=\"en\">" + sub + "</s:Text></s:Reason>" +
		"<s:Detail><Text>" + text + "</Text></s:Detail></s:Fault>";
	return soapWrap(p);
}

// ONVIF 设备服务模拟器（服务端）


fun xaddrOnvif(): String {
  // Device, media, capabilities and services responses all advertise this one endpoint.
  return "http://$exitIp:$cfgOnvifPort/onvif/device_service"
}

/**
 * The snapshot URL shares the ONVIF HTTP port.
 */
fun xaddrSnapshot(): String {
  return "http://$exitIp:$cfgOnvifPort/onvif-snapshot"
}

fun xaddrMjpeg(): String {
  return "http://$exitIp:$cfgOnvifPort/mjpeg"
}

/**
 * 当前 UTC 时间拆分为 [yyyy, MM, dd, HH, mm, ss]，供 GetSystemDateAndTime 使用；
 * 出错时返回 1970-01-01 00:00:00。
 */
fun utcParts(): UTSArray<String> {
  val out = UTSArray<String>()
  try {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    // Without this, the formatter would use the JVM default zone and the response would no longer
    // be UTC.
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    val stamp = fmt.format(Date())
    // Offsets follow "yyyy-MM-ddTHH:mm:ss" and skip the separators at positions 4, 7, 10, 13 and
    // 16, so every part keeps its leading zero.
    out.push(stamp.substring(0, 4))
    out.push(stamp.substring(5, 7))
    out.push(stamp.substring(8, 10))
    out.push(stamp.substring(11, 13))
    out.push(stamp.substring(14, 16))
    out.push(stamp.substring(17, 19))
    return out
  }
  catch (e: Throwable) {
    // Any failure yields the epoch in the same six-part, zero-padded shape, so callers can always
    // read indexes 0 through 5.
    val fallback = UTSArray<String>()
    fallback.push("1970")
    fallback.push("01")
    fallback.push("01")
    fallback.push("00")
    fallback.push("00")
    fallback.push("00")
    return fallback
  }
}

/**
 * 视频编码器配置（单 profile）
 */
fun videoEncConfigXml(token: String): String {
  // Width and height come from the same cfg values used in GetProfiles, so the encoder resolution
  // and the source Bounds always agree.
  val w = "${cfgWidth}"
  val h = "${cfgHeight}"
  val br = "${cfgBitrate}"
  val fps = "${cfgFps}"
  // The GOP length is two seconds of frames, for example 25 fps gives 50.
  val gov = "${(cfgFps * 2).toString(10)}"
  var out = "<tt:VideoEncoderConfiguration token=\"${token}\">"
  out = "${out}<tt:Name>VideoEncoder_1</tt:Name><tt:UseCount>1</tt:UseCount>"
  out = "${out}<tt:Encoding>H264</tt:Encoding>"
  out = "${out}<tt:Resolution><tt:Width>${w}</tt:Width><tt:Height>${h}</tt:Height></tt:Resolution>"
  out = "${out}<tt:Quality>4</tt:Quality>"
  out = "${out}<tt:RateControl><tt:FrameRateLimit>${fps}</tt:FrameRateLimit>"
  out = "${out}<tt:EncodingInterval>1</tt:EncodingInterval>"
  out = "${out}<tt:BitrateLimit>${br}</tt:BitrateLimit></tt:RateControl>"
  out = "${out}<tt:H264><tt:GovLength>${gov}</tt:GovLength>"
  out = "${out}<tt:H264Profile>Baseline</tt:H264Profile></tt:H264>"
  // Multicast is zeroed and not auto-started, matching RTPMulticast false in GetCapabilities.
  out = "${out}<tt:Multicast><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address>"
  out = "${out}<tt:Port>0</tt:Port><tt:TTL>0</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast>"
  out = "${out}<tt:SessionTimeout>PT60S</tt:SessionTimeout>"
  out = "${out}</tt:VideoEncoderConfiguration>"
  return out
}

/**
 * 音频编码器配置 AudioEncoder_1（仅 audioActive=true 时使用）
 */
fun audioEncConfigXml(token: String): String {
  var out = "<tt:AudioEncoderConfiguration token=\"${token}\">"
  out = "${out}<tt:Name>AudioEncoder_1</tt:Name><tt:UseCount>1</tt:UseCount>"
  out = "${out}<tt:Encoding>AAC</tt:Encoding>"
  out = "${out}<tt:Bitrate>${cfgAudioBitrate}</tt:Bitrate>"
  out = "${out}<tt:SampleRate>${cfgAudioSampleRate}</tt:SampleRate>"
  out = "${out}<tt:Multicast><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address>"
  out = "${out}<tt:Port>0</tt:Port><tt:TTL>1</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast>"
  out = "${out}<tt:SessionTimeout>PT60S</tt:SessionTimeout>"
  out = "${out}</tt:AudioEncoderConfiguration>"
  return out
}

/**
 * 音频源配置 AudioSource（仅 audioActive=true 时使用）
 */
fun audioSrcConfigXml(token: String): String {
  var out = "<tt:AudioSourceConfiguration token=\"${token}\">"
  out = "${out}<tt:Name>AudioSource</tt:Name><tt:UseCount>1</tt:UseCount>"
  out = "${out}<tt:SourceToken>AudioSource_1</tt:SourceToken>"
  out = "${out}</tt:AudioSourceConfiguration>"
  return out
}

/**
 * ONVIF SOAP 请求分发：按 XML 里出现的操作关键字回信。
 */
fun onvifDispatch(body: String): String {
  // 按子串匹配，较长的操作名须排在以其为前缀的较短操作名之前
  if (body.indexOf("GetVideoEncoderConfigurationOptions") >= 0) {
    var opts = "<tt:Options>"
    // This fixed list does not follow cfgWidth and cfgHeight.
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>640</tt:Items><tt:Items>360</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>1280</tt:Items><tt:Items>720</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>1920</tt:Items><tt:Items>1080</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>2560</tt:Items><tt:Items>1440</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:QualityRange><tt:Min>1</tt:Min><tt:Max>10</tt:Max></tt:QualityRange>"
    opts = opts + "</tt:Options>"
    return soapWrap("<trt:GetVideoEncoderConfigurationOptionsResponse>${opts}</trt:GetVideoEncoderConfigurationOptionsResponse>")
  }
  if (body.indexOf("GetVideoEncoderConfigurations") >= 0) {
    var va = "<trt:GetVideoEncoderConfigurationsResponse>"
    va = "${va}<trt:Configurations>${videoEncConfigXml("VideoEncoder_1")}</trt:Configurations>"
    va = "${va}</trt:GetVideoEncoderConfigurationsResponse>"
    return soapWrap(va)
  }
  // Plural requests never reach here because the branch above catches them first.
  if (body.indexOf("GetVideoEncoderConfiguration") >= 0) {
    var ve = "<trt:GetVideoEncoderConfigurationResponse>"
    ve = "${ve}<trt:Configuration>${videoEncConfigXml("VideoEncoder_1")}</trt:Configuration>"
    ve = "${ve}</trt:GetVideoEncoderConfigurationResponse>"
    return soapWrap(ve)
  }

  // With audio off, single-item audio requests answer with a fault, while the list requests return
  // an empty list.
  if (body.indexOf("GetAudioEncoderConfigurationOptions") >= 0) {
    if (!audioActive) {
      return onvifFault("Sender", "ter:ActionNotSupported", "音频未启用")
    }
    var ao = "<trt:GetAudioEncoderConfigurationOptionsResponse>"
    ao = "${ao}<trt:Options>"
    ao = "${ao}<tt:BitrateRange><tt:Min>16000</tt:Min><tt:Max>192000</tt:Max></tt:BitrateRange>"
    ao = "${ao}<tt:SampleRatesAvailable>8000</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>11025</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>16000</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>22050</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>32000</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>44100</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>48000</tt:SampleRatesAvailable>"
    ao = "${ao}</trt:Options></trt:GetAudioEncoderConfigurationOptionsResponse>"
    return soapWrap(ao)
  }
  if (body.indexOf("GetAudioEncoderConfigurations") >= 0) {
    if (!audioActive) {
      // An empty list, not a fault, when audio is off.
      return soapWrap("<trt:GetAudioEncoderConfigurationsResponse></trt:GetAudioEncoderConfigurationsResponse>")
    }
    var aec = "<trt:GetAudioEncoderConfigurationsResponse>"
    aec = "${aec}<trt:Configurations>${audioEncConfigXml("AudioEncoder_1")}</trt:Configurations>"
    aec = "${aec}</trt:GetAudioEncoderConfigurationsResponse>"
    return soapWrap(aec)
  }
  if (body.indexOf("GetAudioEncoderConfiguration") >= 0) {
    if (!audioActive) {
      return onvifFault("Sender", "ter:ActionNotSupported", "音频未启用")
    }
    var aer = "<trt:GetAudioEncoderConfigurationResponse>"
    aer = "${aer}<trt:Configuration>${audioEncConfigXml("AudioEncoder_1")}</trt:Configuration>"
    aer = "${aer}</trt:GetAudioEncoderConfigurationResponse>"
    return soapWrap(aer)
  }
  // "GetAudioSourceConfigurations" also contains this keyword, so a plural request gets this
  // single-configuration response.
  if (body.indexOf("GetAudioSourceConfiguration") >= 0) {
    if (!audioActive) {
      return onvifFault("Sender", "ter:ActionNotSupported", "音频未启用")
    }
    var asr = "<trt:GetAudioSourceConfigurationResponse>"
    asr = "${asr}<trt:Configuration>${audioSrcConfigXml("AudioSource_1")}</trt:Configuration>"
    asr = "${asr}</trt:GetAudioSourceConfigurationResponse>"
    return soapWrap(asr)
  }
  if (body.indexOf("GetAudioSources") >= 0) {
    if (!audioActive) {
      return soapWrap("<trt:GetAudioSourcesResponse></trt:GetAudioSourcesResponse>")
    }
    var as2 = "<trt:GetAudioSourcesResponse>"
    as2 = "${as2}<trt:AudioSources token=\"AudioSource_1\">"
    as2 = "${as2}<tt:Name>Microphone</tt:Name><tt:AudioInputs>1</tt:AudioInputs>"
    as2 = "${as2}</trt:AudioSources></trt:GetAudioSourcesResponse>"
    return soapWrap(as2)
  }
  if (body.indexOf("GetStreamUri") >= 0) {
    // The stream uses the RTSP port and the /live path, not the ONVIF HTTP port in the xaddr
    // helpers.
    val uri = "rtsp://${exitIp}:${cfgRtspPort}/live"
    var sr = "<trt:GetStreamUriResponse><trt:MediaUri><tt:StreamType>RTP-Unicast</tt:StreamType>"
    sr = "${sr}<tt:TransportProtocol>RTSP</tt:TransportProtocol>"
    sr = "${sr}<tt:Uri>${uri}</tt:Uri>"
    sr = "${sr}<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
    sr = "${sr}<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
    sr = "${sr}<tt:Timeout>PT60S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>"
    return soapWrap(sr)
  }

  if (body.indexOf("GetSnapshotUri") >= 0) {
    var sn = "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:StreamType>HTTP</tt:StreamType>"
    sn = "${sn}<tt:TransportProtocol>HTTP</tt:TransportProtocol>"
    sn = "${sn}<tt:Uri>${xaddrSnapshot()}</tt:Uri>"
    sn = "${sn}<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
    sn = "${sn}<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
    sn = "${sn}<tt:Timeout>PT10S</tt:Timeout></trt:MediaUri></trt:GetSnapshotUriResponse>"
    return soapWrap(sn)
  }
  // This must run before the bare "GetProfile" test below, since every GetProfiles body also
  // contains "GetProfile".
  if (body.indexOf("GetProfiles") >= 0) {
    var prof = "<trt:Profiles token=\"Profile_1\" fixed=\"true\"><tt:Name>Demo Profile</tt:Name>"
    prof = "${prof}<tt:VideoSourceConfiguration token=\"VideoSource_1\"><tt:Name>VideoSource</tt:Name>"
    prof = "${prof}<tt:UseCount>1</tt:UseCount><tt:SourceToken>VideoSource_1</tt:SourceToken>"
    prof = "${prof}<tt:Bounds x=\"0\" y=\"0\" width=\"${cfgWidth}\" height=\"${cfgHeight}\"/>"
    prof = "${prof}</tt:VideoSourceConfiguration><tt:VideoEncoderConfiguration token=\"VideoEncoder_1\">"
    prof = "${prof}<tt:Name>VideoEncoder_1</tt:Name><tt:UseCount>1</tt:UseCount>"
    prof = "${prof}<tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>${cfgWidth}</tt:Width>"
    prof = "${prof}<tt:Height>${cfgHeight}</tt:Height></tt:Resolution></tt:VideoEncoderConfiguration>"
    // Audio configurations join the profile only when audio is on, with the same tokens the
    // audio-specific requests return.
    if (audioActive) {
      prof = "${prof}${audioSrcConfigXml("AudioSource_1")}"
      prof = "${prof}${audioEncConfigXml("AudioEncoder_1")}"
    }
    prof = "${prof}</trt:Profiles>"
    return soapWrap("<trt:GetProfilesResponse>${prof}</trt:GetProfilesResponse>")
  }
  // GetProfile 单数：返回全量 GetProfiles
  if (body.indexOf("GetProfile") >= 0) {
    // The literal "GetProfiles" matches the branch above, so a single-profile request gets the
    // full GetProfilesResponse with the same layout.
    return onvifDispatch("GetProfiles")
  }

  if (body.indexOf("GetCapabilities") >= 0) {
    // Device and Media report the same address, so both services are reached at one endpoint.
    val xa = xaddrOnvif()
    var cap = "<trt:GetCapabilitiesResponse><tt:Capabilities><tt:Device><tt:XAddr>${xa}</tt:XAddr></tt:Device>"
    cap = "${cap}<tt:Media><tt:XAddr>${xa}</tt:XAddr><tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast>"
    cap = "${cap}<tt:RTP_TCP>true</tt:RTP_TCP><tt:RTP_UDP>true</tt:RTP_UDP></tt:StreamingCapabilities></tt:Media>"
    cap = "${cap}</tt:Capabilities></trt:GetCapabilitiesResponse>"
    return soapWrap(cap)
  }
  if (body.indexOf("GetServiceCapabilities") >= 0) {
    var scap = "<tmd:GetServiceCapabilitiesResponse><tmd:Capabilities><tt:Device>"
    scap = "${scap}<tt:XAddr>${xaddrOnvif()}</tt:XAddr></tt:Device>"
    scap = "${scap}</tmd:Capabilities></tmd:GetServiceCapabilitiesResponse>"
    return soapWrap(scap)
  }
  if (body.indexOf("GetServices") >= 0) {
    val xa2 = xaddrOnvif()
    var sv = "<tds:GetServicesResponse><tds:Service><tt:Namespace>http://www.onvif.org/ver10/device/wsdl</tt:Namespace>"
    sv = "${sv}<tt:XAddr>${xa2}</tt:XAddr></tds:Service>"
    sv = "${sv}<tds:Service><tt:Namespace>http://www.onvif.org/ver10/media/wsdl</tt:Namespace>"
    sv = "${sv}<tt:XAddr>${xa2}</tt:XAddr></tds:Service>"
    sv = "${sv}</tds:GetServicesResponse>"
    return soapWrap(sv)
  }
  if (body.indexOf("GetDeviceInformation") >= 0) {
    // SerialNumber 使用 UUID 前 8 位
    var di = "<tds:GetDeviceInformationResponse><tt:Manufacturer>Demo Works</tt:Manufacturer>"
    di = "${di}<tt:Model>Demo-Camera</tt:Model><tt:FirmwareVersion>1.0.0</tt:FirmwareVersion>"
    // The serial number is the first 8 characters of deviceUuid.
    di = "${di}<tt:SerialNumber>${deviceUuid.substring(0, 8)}</tt:SerialNumber>"
    di = "${di}<tt:HardwareId>DEMO-KIT</tt:HardwareId></tds:GetDeviceInformationResponse>"
    return soapWrap(di)
  }
  if (body.indexOf("GetSystemDateAndTime") >= 0) {
    // Indexes 0 to 2 are year, month and day, and 3 to 5 are hour, minute and second.
    val dt = utcParts()
    var sd = "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>"
    sd = "${sd}<tt:DaylightSavings>false</tt:DaylightSavings><tt:UTCDateTime><tt:Time>"
    sd = "${sd}<tt:Hour>${dt[3]}</tt:Hour><tt:Minute>${dt[4]}</tt:Minute><tt:Second>${dt[5]}</tt:Second>"
    sd = "${sd}</tt:Time><tt:Date><tt:Year>${dt[0]}</tt:Year><tt:Month>${dt[1]}</tt:Month>"
    sd = "${sd}<tt:Day>${dt[2]}</tt:Day></tt:Date></tt:UTCDateTime>"
    sd = "${sd}</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"
    return soapWrap(sd)
  }
  if (body.indexOf("SystemReboot") >= 0) {
    // 仅应答，不实际重启
    return soapWrap("<tds:SystemRebootResponse><tds:Message>OK</tds:Message></tds:SystemRebootResponse>")
  }
  if (body.indexOf("GetNetworkInterfaces") >= 0) {
    // The token stays "eth0" while the reported name comes from exitIfName.
    var ni = "<tds:GetNetworkInterfacesResponse><tds:NetworkInterfaces token=\"eth0\">"
    ni = "${ni}<tt:Enabled>true</tt:Enabled><tt:Info><tt:Name>${exitIfName}</tt:Name>"
    ni = "${ni}<tt:HwAddress>00:00:00:00:00:00</tt:HwAddress></tt:Info>"
    ni = "${ni}</tds:NetworkInterfaces></tds:GetNetworkInterfacesResponse>"
    return soapWrap(ni)
  }
  if (body.indexOf("GetHostname") >= 0) {
    var host = "<tds:GetHostnameResponse><tds:HostnameInformation><tt:Name>"
    host = "${host}${cfgDeviceName}</tt:Name></tds:HostnameInformation>"
    host = "${host}</tds:GetHostnameResponse>"
    return soapWrap(host)
  }
  // Any body with no recognised keyword ends here, including an empty one.
  return onvifFault("Sender", "ActionNotSupported", "P0 未实现该方法")
}

// ───────────────────────── WS-Security UsernameToken(PasswordDigest SHA-1) ─────────────────────────

fun checkWsAuth(body: String): Boolean {
    val user = xmlTagValue(body, "Username")
    val nonce = xmlTagValue(body, "Nonce")
    val created = xmlTagValue(body, "Created")
    val pwdDigest = xmlTagValue(body, "Password")
    if (user.isEmpty() || nonce.isEmpty() || created.isEmpty() || pwdDigest.isEmpty()) return false
    if (user != cfgAuthUser) return false
    return try {
        val nonceBytes = Base64.decode(nonce, Base64.DEFAULT)
        val createdBytes = created.toByteArray(Charsets.UTF_8)
        val passBytes = cfgAuthPass.toByteArray(Charsets.UTF_8)
        val all = ByteArray(nonceBytes.size + createdBytes.size + passBytes.size)
        System.arraycopy(nonceBytes, 0, all, 0, nonceBytes.size)
        System.arraycopy(createdBytes, 0, all, nonceBytes.size, createdBytes.size)
        System.arraycopy(passBytes, 0, all, nonceBytes.size + createdBytes.size, passBytes.size)
        val sha1 = MessageDigest.getInstance("SHA-1").digest(all)
        val expect = Base64.encodeToString(sha1, Base64.NO_WRAP)
        expect == pwdDigest
    } catch (_: Throwable) { false }
}

// ───────────────────────── WS-Discovery ─────────────────────────

fun discoveryLoop() {
    val s = discSocket ?: return
    val buf = ByteArray(8192)
    val pkt = DatagramPacket(buf, buf.size)
    while (running.get()) {
        try {
            s.receive(pkt)
            val n = pkt.length
            if (n <= 0) continue
            val text = bytesToString(pkt.data, n)
            if (text.indexOf("Probe") < 0) continue
            val resp = buildProbeMatch(text)
            val out = resp.toByteArray(Charsets.UTF_8)
            s.send(DatagramPacket(out, out.size, pkt.address, pkt.port))
        } catch (_: Throwable) {
            if (!running.get()) return
            try { Thread.sleep(50L) } catch (_: Throwable) {}
        }
    }
}

fun buildProbeMatch(probe: String): String {
    val msgid = UUID.randomUUID().toString()
    val xaddr = xaddrOnvif()
    var x = ""
    x += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    x += "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
    x += "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
    x += "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" "
    x += "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
    x += "<s:Header>"
    x += "<a:MessageID>urn:uuid:" + msgid + "</a:MessageID>"
    x += "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
    x += "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action>"
    x += "</s:Header>"
    x += "<s:Body>"
    x += "<d:ProbeMatches>"
    x += "<d:ProbeMatch>"
    x += "<a:EndpointReference><a:Address>urn:uuid:" + deviceUuid + "</a:Address></a:EndpointReference>"
    x += "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
    x += "<d:Scopes>" +
        "onvif://www.onvif.org/Profile/Streaming " +
        "onvif://www.onvif.org/name/" + cfgDeviceName + " " +
        "onvif://www.onvif.org/hardware/AIMC-IPCam" +
        "</d:Scopes>"
    x += "<d:XAddrs>" + xaddr + "</d:XAddrs>"
    x += "<d:MetadataVersion>1</d:MetadataVersion>"
    x += "</d:ProbeMatch>"
    x += "</d:ProbeMatches>"
    x += "</s:Body>"
    x += "</s:Envelope>"
    return x
}

// ───────────────────────── 停止 / 关闭 ─────────────────────────

fun closeQuiet(s: ServerSocket?) {
    if (s == null) return
    try { s.close() } catch (_: Throwable) {}
}

fun stopInternal() {
    running.set(false)
    encColorFormat = Int.MIN_VALUE
    encColorName = ""
    snapshotAtMs = 0
    previewThread = null

    // 关客户端会话(终止媒体推流)
    var i = rtspClients.size - 1
    while (i >= 0) {
        closeClient(rtspClients[i])
        i--
    }

    // 关 server socket(唤醒 accept 阻塞)
    closeQuiet(rtspServer)
    closeQuiet(onvifServer)
    if (discSocket != null) {
        try { discSocket!!.close() } catch (_: Throwable) {}
    }
    if (mcastLock != null) {
        try { mcastLock!!.release() } catch (_: Throwable) {}
        mcastLock = null
    }

    // 编码器
    if (codec != null) {
        try { codec!!.stop() } catch (_: Throwable) {}
        try { codec!!.release() } catch (_: Throwable) {}
        codec = null
    }
    encSurface = null
    lastEncOutAtMs = 0
    // 最新图像帧
    imgLock.withLock {
        if (latestImage != null) {
            try { latestImage!!.close() } catch (_: Throwable) {}
            latestImage = null
        }
    }

    // 音频
    audioActive = false
    if (audioRecord != null) {
        try { audioRecord!!.stop() } catch (_: Throwable) {}
        try { audioRecord!!.release() } catch (_: Throwable) {}
        audioRecord = null
    }
    if (audioCodec != null) {
        try { audioCodec!!.stop() } catch (_: Throwable) {}
        try { audioCodec!!.release() } catch (_: Throwable) {}
        audioCodec = null
    }
    audioCsd = null
    pcmChunk = null

    // 相机
    if (captureSession != null) {
        try { captureSession!!.close() } catch (_: Throwable) {}
        captureSession = null
    }
    if (cameraDevice != null) {
        try { cameraDevice!!.close() } catch (_: Throwable) {}
        cameraDevice = null
    }
    if (imageReader != null) {
        try { imageReader!!.close() } catch (_: Throwable) {}
        imageReader = null
    }
    if (cameraThread != null) {
        try { cameraThread!!.quitSafely() } catch (_: Throwable) {}
        cameraThread = null
        cameraHandler = null
    }

    // 前台服务
    if (serviceClassAvailable) {
        val ctx = appCtx()
        if (ctx != null) {
            try {
                val i = Intent()
                i.setClassName(ctx, "uts.sdk.modules.aimcIpcamsim.IpcamService")
                ctx.stopService(i)
            } catch (_: Throwable) {}
        }
    }

    latestImage = null
    lastJpeg = null
    spsBare = null
    ppsBare = null
    rtspServer = null
    onvifServer = null
    discSocket = null
    helperThreads = ArrayList()
}

// ───────────────────────── setup 编排 ─────────────────────────

fun setupThread() {
    running.set(true)
    try {
        // 1) 编码器
        if (!createEncoder()) { stopInternal(); setState("error", ""); return }

        // 2) 相机与会话
        if (!openCameraAndSession()) { stopInternal(); setState("error", ""); return }

        // 3) 缓冲区
        allocBuffers()

        // 4) 音频(可选)
        if (cfgAudioEnabled) startAudio()

        // 5) RTSP server
        try {
            rtspServer = ServerSocket(cfgRtspPort)
        } catch (e: Throwable) {
            errDetail = "RTSP 端口绑定失败: " + e.message
            stopInternal(); setState("error", ""); return
        }
        val rt = Thread { rtspAcceptLoop() }
        helperThreads.add(rt); rt.start()

        // 6) ONVIF server
        if (cfgOnvifEnabled) {
            try {
                onvifServer = ServerSocket(cfgOnvifPort)
            } catch (e: Throwable) {
                errDetail = "ONVIF 端口绑定失败: " + e.message
                stopInternal(); setState("error", ""); return
            }
            val ot = Thread { onvifAcceptLoop() }
            helperThreads.add(ot); ot.start()

            // 7) WS-Discovery(多播)
            if (cfgDiscoveryEnabled) {
                try {
                    val ctx = appCtx()
                    if (ctx != null) {
                        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        val lk = wm.createMulticastLock("aimc-ipcam")
                        lk.setReferenceCounted(false)
                        lk.acquire()
                        mcastLock = lk
                    }
                    val ms = MulticastSocket(3702)
                    ms.joinGroup(InetAddress.getByName("239.255.255.250"))
                    discSocket = ms
                    val dt = Thread { discoveryLoop() }
                    helperThreads.add(dt); dt.start()
                } catch (_: Throwable) {
                    discSocket = null
                }
            }
        }

        // 8) 前台服务
        if (serviceClassAvailable) {
            val ctx = appCtx()
            if (ctx != null) {
                try {
                    val i = Intent()
                    i.setClassName(ctx, "uts.sdk.modules.aimcIpcamsim.IpcamService")
                    ctx.startForegroundService(i)
                } catch (_: Throwable) {}
            }
        }

        // 9) 预览循环
        lastFrameAtMs = nowMs()
        val pt = Thread { previewLoop() }
        previewThread = pt
        pt.start()

        // 10) 编码输出线程
        Thread { encodeLoop() }.start()

        setState("running", "")
        startedAtMs = nowMs()
    } catch (e: Throwable) {
        errDetail = "启动失败: " + e.message
        stopInternal()
        setState("error", "")
    }
}

// ───────────────────────── 能力探测 ─────────────────────────

fun getCapabilities(): CapsResult {
    val cameras = UTSArray<CameraCaps>()
    val nets = listNetworks()
    var svc = false
    try {
        Class.forName("uts.sdk.modules.aimcIpcamsim.IpcamService")
        svc = true
    } catch (_: Throwable) {}
    var aud = false
    try {
        aud = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0
    } catch (_: Throwable) {}

    val ctx = appCtx()
    if (ctx == null) {
        return CapsResult(false, "无法获取应用上下文", cameras, nets, svc, aud)
    }
    try {
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (cid in cm.getCameraIdList()) {
            var facing = "unknown"
            val ch = cm.getCameraCharacteristics(cid)
            val f = ch.get(CameraCharacteristics.LENS_FACING)
            if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) facing = "back"
            if (f != null && f == CameraCharacteristics.LENS_FACING_FRONT) facing = "front"
            cameras.push(CameraCaps(cid, facing, supportedSizesOf(cm, cid)))
        }
    } catch (e: Throwable) {
        return CapsResult(false, "枚举相机失败: " + e.message, cameras, nets, svc, aud)
    }
    return CapsResult(true, "", cameras, nets, svc, aud)
}

// ============ 公共 API：start ============
/**
 * 启动 IPCam：校验配置后在后台线程完成初始化。
 * @param cfg 启动配置（facing、width、height、fps、bitrate、gopSec、profile，及可选的 rateMode/rtspPort/onvifEnabled/onvifPort/discoveryEnabled/maxClients/authEnabled/authUser/authPass/deviceName/networkName/audioEnabled/sampleRate/audioBitrate）
 * @return 同步返回启动结果，后续进度由 getStatus 查询
 */
fun start(cfg: UTSJSONObject): StartResult {
	// Rejects a repeat call while setupThread is still starting, not only once running is set, so
	// two setup threads are not launched.
	if (running.get() || getState() == "starting") {
		return StartResult(false, "已在运行中")
	}
	// 缺省字段回落默认值；真正非法的参数（分辨率太小/码率越界/端口冲突）直接拒绝启动。
	cfgFacing = cfg.getString("facing") ?: "back"
	// Numeric fields absent from cfg keep the value from the previous start (or updateBitrate),
	// while string and boolean fields reset to defaults. Values are stored before validation, so a
	// rejected start leaves them in place and getStatus reports them.
	cfg.getNumber("width")?.let { cfgWidth = it.toInt() }
	cfg.getNumber("height")?.let { cfgHeight = it.toInt() }
	cfg.getNumber("fps")?.let { cfgFps = it.toInt() }
	cfg.getNumber("bitrate")?.let { cfgBitrate = it.toInt() }
	cfg.getNumber("gopSec")?.let { cfgGopSec = it }

	cfgProfile = cfg.getString("profile") ?: "baseline"

	cfgRateMode = cfg.getString("rateMode") ?: "cbr"

	cfg.getNumber("rtspPort")?.let { cfgRtspPort = it.toInt() }
	cfgOnvifEnabled = cfg.getBoolean("onvifEnabled") ?: true
	cfg.getNumber("onvifPort")?.let { cfgOnvifPort = it.toInt() }
	cfgDiscoveryEnabled = cfg.getBoolean("discoveryEnabled") ?: true
	cfg.getNumber("maxClients")?.let { cfgMaxClients = it.toInt() }
	cfgAuthEnabled = cfg.getBoolean("authEnabled") ?: false
	cfgAuthUser = cfg.getString("authUser") ?: "admin"
	cfgAuthPass = cfg.getString("authPass") ?: ""
	cfgDeviceName = cfg.getString("deviceName") ?: "AIMC-IPCam"
	// An empty name is treated like a missing one.
	if (cfgDeviceName.isEmpty()) cfgDeviceName = "AIMC-IPCam"
	cfgNetworkName = cfg.getString("networkName") ?: ""

	// 音频参数解析
	cfgAudioEnabled = cfg.getBoolean("audioEnabled") ?: true
	cfg.getNumber("sampleRate")?.let { cfgAudioSampleRate = it.toInt() }
	cfg.getNumber("audioBitrate")?.let { cfgAudioBitrate = it.toInt() }

	if (cfgWidth < 160 || cfgHeight < 120) return StartResult(false, "分辨率过小")
	if (cfgFps < 5 || cfgFps > 60) return StartResult(false, "帧率超出范围")
	if (cfgBitrate < 64_000 || cfgBitrate > 20_000_000) return StartResult(false, "码率超出范围")

	// 音频参数校验
	if (cfgAudioEnabled) {
		// Only these rates are accepted, and each has an entry in aacFreqIdx.
		if (cfgAudioSampleRate != 8000 && cfgAudioSampleRate != 11025 && cfgAudioSampleRate != 16000 &&
			cfgAudioSampleRate != 22050 && cfgAudioSampleRate != 32000 && cfgAudioSampleRate != 44100 &&
			cfgAudioSampleRate != 48000) {
			return StartResult(false, "音频采样率不支持")
		}
		if (cfgAudioBitrate < 16_000 || cfgAudioBitrate > 192_000) return StartResult(false, "音频码率超出范围(16k~192k)")
	}

	if (cfgRtspPort < 1024 || cfgRtspPort > 65535) return StartResult(false, "RTSP 端口无效")
	// The ONVIF port is checked for range, clash and occupancy only when ONVIF is enabled.
	if (cfgOnvifEnabled) {
		if (cfgOnvifPort < 1024 || cfgOnvifPort > 65535) return StartResult(false, "ONVIF 端口无效")
		if (cfgOnvifPort == cfgRtspPort) return StartResult(false, "ONVIF 端口与 RTSP 端口不能相同")
		if (!portFree(cfgOnvifPort)) return StartResult(false, "ONVIF 端口 " + cfgOnvifPort.toString() + " 已被占用")
	}
	// An out-of-range client limit is silently reset to 4 rather than rejecting the start.
	if (cfgMaxClients < 1 || cfgMaxClients > 8) cfgMaxClients = 4

	// 端口占用前置校验
	if (!portFree(cfgRtspPort)) return StartResult(false, "RTSP 端口 " + cfgRtspPort.toString() + " 已被占用")

	// 挑选出口网卡，失败则拒绝启动
	val ipOk = pickExitIp(cfgNetworkName)
	if (!ipOk) return StartResult(false, "未检测到可用网络，请连接 WiFi 或热点")

	val ctx = appCtx() ?: return StartResult(false, "无法获取应用上下文")

	// 只做相机权限自检，未授予直接返回错误
	if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
		return StartResult(false, "未授予相机权限，请在系统设置中开启")
	}

	// 检测 IpcamService 类是否存在
	serviceClassAvailable = try {
		Class.forName("uts.sdk.modules.aimcIpcamsim.IpcamService")
		true
	} catch (e: Throwable) {
		false
	}

	// 清计数
	framesSent.set(0L)
	framesDropped.set(0L)
	bytesSent.set(0L)
	ptsUs = 0L

	errDetail = ""
	codecDegradeNote = ""
	audioNote = ""
	audioActive = false
	audioCsd = null

	deviceUuid = UUID.randomUUID().toString()

	// Set before the thread starts so that start, stop and getStatus see "starting" immediately.
	setState("starting", "")

	Thread { setupThread() }.start()

	return StartResult(true, "starting")
}

// ============ stop ============
/**
 * 停止 IPCam，释放全部资源。
 * @return 停止结果
 */
fun stop(): StartResult {
	// Stop proceeds if either the running flag or the state shows activity, which covers a start
	// still in setup.
	if (!running.get() && getState() != "running" && getState() != "starting") {
		return StartResult(true, "already-stopped")
	}
	setState("stopping", "")
	stopInternal()
	setState("idle", "")
	return StartResult(true, "")
}

// ============ updateBitrate 热调码率 ============
/**
 * 热调 H.264 编码码率（运行中生效，无需重启）。
 * @param bps 目标码率（单位 bit/s）
 * @return 调整结果
 */
fun updateBitrate(bps: Number): StartResult {
	val b = bps.toInt()
	// Uses the same range as start.
	if (b < 64_000 || b > 20_000_000) return StartResult(false, "码率超出范围")
	// Stored even when not running, so a later start without "bitrate" uses it.
	cfgBitrate = b
	val c = codec
	if (c != null && running.get()) {
		return try {
			val params = Bundle()
			params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, b)
			c.setParameters(params)
			StartResult(true, "")
		} catch (e: Throwable) {
			StartResult(false, "热调码率失败: " + e.message)
		}
	}
	// Not running still counts as success; the value applies at the next start.
	return StartResult(true, "not-running")
}

// ============ getStatus ============
/**
 * 获取运行状态（含流量、客户端列表与预览 JPEG）。
 * @return 状态快照
 */
fun getStatus(): StatusResult {
	val state = getState()
	val clients = UTSArray<ClientInfo>()
	val nowMs = nowMs()
	var totalOutKbps = 0.0
	val sentTotal = bytesSent.get()
	// Only the array reference is taken under the lock; base64 encoding runs after unlocking.
	imgLock.lock()
	val jpegCopy = lastJpeg
	imgLock.unlock()
	for (obj in rtspClients) {
		val durSec = (nowMs - obj.connectedAtMs) / 1000.0
		// UDP clients use the global byte total, so each UDP client's rate is all bytes sent
		// divided by its own connection time. For example, 1,000,000 bytes over 10 s gives 800
		// kbps, and totalOutKbps adds these per client.
		val sentBytes = if (obj.transport == "udp") sentTotal else obj.sessionBytes
		// Clients connected for 0.5 s or less report 0, which avoids a huge rate from a tiny
		// divisor.
		val kbps = if (durSec > 0.5) (sentBytes.toDouble() / durSec) * 8.0 / 1000.0 else 0.0
		totalOutKbps += kbps
		clients.push(ClientInfo(obj.ip, obj.transport.toUpperCase(), durSec, kbps))
	}

	// Uptime is 0 unless running is set and a start time has been recorded.
	val uptime = if (running.get() && startedAtMs > 0) (nowMs - startedAtMs) / 1000.0 else 0.0

	var baseUrl = ""
	var onvifUrl = ""
	var snapUrl = ""
	var mjpegUrl = ""
	if (exitIp.isNotEmpty()) {
		baseUrl = "rtsp://" + exitIp + ":" + cfgRtspPort + "/live"
		if (cfgOnvifEnabled) {
			onvifUrl = xaddrOnvif()
			snapUrl = xaddrSnapshot()
			mjpegUrl = xaddrMjpeg()
		}
	}

	// 降级信息拼装：降档原因 + 编码色格 + 音频降级原因
	var note = codecDegradeNote
	if (encColorName.isNotEmpty()) {
		if (note.isNotEmpty()) note += "；"
		note += "编码输入格式 " + encColorName
	}
	if (audioNote.isNotEmpty()) {
		if (note.isNotEmpty()) note += "；" + audioNote else note = audioNote
	}
	// Audio off but enabled while running means capture was degraded, so the stream carries video
	// only.
	val audioStatus = if (audioActive) "AAC ${cfgAudioSampleRate}Hz ${cfgAudioBitrate/1000}kbps"
		else if (cfgAudioEnabled && state == "running") "音频降级：纯视频推流"
		else "音频未启用"

	return StatusResult(
		state = state,
		detail = errDetail,
		ip = exitIp,
		rtspUrl = baseUrl,
		onvifUrl = onvifUrl,
		snapshotUrl = snapUrl,
		streamUrl = mjpegUrl,
		seconds = uptime,
		clientCount = clients.length,
		kbps = totalOutKbps,
		totalMB = sentTotal / (1024.0 * 1024.0),
		framesSent = framesSent.get().toDouble(),
		dropped = framesDropped.get().toDouble(),
		clients = clients,
		preview = b64Of(jpegCopy),
		note = note,
		curWidth = cfgWidth.toDouble(),
		curHeight = cfgHeight.toDouble(),
		curFps = cfgFps.toDouble(),
		curBitrate = cfgBitrate.toDouble(),
		audioDesc = audioStatus
	)
}

// ============ JS 包装 ============
/**
 * JS 侧转发入口：获取编码能力。
 * @return 编码能力探测结果
 */
fun getCapabilitiesByJs(): CapsResult {
	return getCapabilities()
}

fun startByJs(cfg: UTSJSONObject): StartResult {
	return start(cfg)
}

/**
 * JS 侧转发入口：停止。
 * @return 停止结果
 */
fun stopByJs(): StartResult {
	return stop()
}

/**
 * JS 侧转发入口：热调码率。
 * @param bps 目标码率（单位 bit/s）
 * @return 调整结果
 */
fun updateBitrateByJs(bps: Number): StartResult {
	return updateBitrate(bps)
}

/**
 * JS 侧转发入口：获取运行状态。
 * @return 状态快照
 */
fun getStatusByJs(): StatusResult {
	return getStatus()
}

// ============ AAC 采样率索引映射 ============
fun aacFreqIdx(sr: Int): Int {
	// Maps to the AAC sampling-frequency index used in AudioSpecificConfig and ADTS headers, for
	// example 44100 maps to 4. Unlisted rates fall back to index 4, the one for 44100.
	return when (sr) {
		96000 -> 0
		88200 -> 1
		64000 -> 2
		48000 -> 3
		44100 -> 4
		32000 -> 5
		24000 -> 6
		22050 -> 7
		16000 -> 8
		12000 -> 9
		11025 -> 10
		8000  -> 11
		else  -> 4
	}
}

// ============ 编码分辨率预设检测 ============
fun isPresetSize(w: Int, h: Int): Boolean {
	// Exact landscape matches only, so 720x1280 is not a preset.
	if (w == 640 && h == 360) return true
	if (w == 1280 && h == 720) return true
	if (w == 1920 && h == 1080) return true
	if (w == 2560 && h == 1440) return true
	return false
}
