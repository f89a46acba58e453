package uts.sdk.modules.aimcIpcamsim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Range
import android.view.Surface
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

var cameraDevice: CameraDevice? = null
var cameraHandler: Handler? = null
var cameraThread: HandlerThread? = null
var captureSession: CameraCaptureSession? = null
var encSurface: Surface? = null
var imageReader: ImageReader? = null
var coreLock: ReentrantLock = ReentrantLock()
var stateStr: String = "idle"
var errDetail: String = ""
var cfgFacing: String = "back"
var cfgWidth: Int = 1280
var cfgHeight: Int = 720
var cfgFps: Int = 25
var exitIp: String = ""
var exitIfName: String = ""
var clientCounter: AtomicLong = AtomicLong(0L)

// --------- Context / 基础工具 ---------
fun appCtx(): android.content.Context? {
	try {
		val c = UTSAndroid.getAppContext()
		if (c != null) return c
	} catch (e: Throwable) {}
	try {
		val a = UTSAndroid.getUniActivity() as android.content.Context
		return a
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
	return String(arr, 0, len, Charsets.UTF_8).toString()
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
		val s = java.net.ServerSocket(port)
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
		val surfaces = mutableListOf<android.view.Surface>()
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
