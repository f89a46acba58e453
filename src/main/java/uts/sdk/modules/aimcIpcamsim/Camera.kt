/*
 * Opens a Camera2 device and one repeating capture session that feeds both the video encoder
 * surface and an ImageReader. openCameraAndSession runs the helpers in order. findCameraId picks
 * the lens, pickSize fits cfgWidth and cfgHeight to a supported YUV_420_888 size, and pickFpsRange
 * with rangeFit chooses the auto-exposure frame-rate range. Opening and session setup are
 * asynchronous. The function blocks on latches that CamOpenCallback and SessionCb count down on a
 * dedicated handler thread, then reads cameraDevice and captureSession. Each failure writes
 * errDetail and returns false, leaving cleanup of anything already created to stopInternal.
 * supportedSizesOf lists sizes for display only.
 */
package uts.sdk.modules.aimcIpcamsim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.view.Surface
import io.dcloud.uts.UTSArray
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// --------- 相机参数 ---------
fun findCameraId(cm: CameraManager, facing: String): String {
	try {
		val ids = cm.getCameraIdList()
		var first = ""
		var i = 0
		while (i < ids.size) {
			val id = ids[i]
			// The first id is remembered whatever its facing, as the fallback.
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

/**
 * Only YUV_420_888 output sizes are considered, the same format used for pickSize and the
 * ImageReader. An exception returns whatever was collected up to that point, which may be empty.
 */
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
		// For 1920x1080 the target is 2073600 pixels. Candidates are compared by absolute
		// pixel-count difference, not by aspect ratio.
		val wantPix = wantW * wantH
		var bestIdx = -1
		var bestDx = -1
		while (i < sizes.size) {
			val s = sizes[i]
			if (s.width == wantW && s.height == wantH) { exact = true; break }
			val dx = s.width * s.height - wantPix
			val ad = if (dx < 0) 0 - dx else dx
			// bestDx is negative only before the first candidate, so the first size always seeds
			// the search.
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
		// This is reached only when the camera lists no YUV_420_888 sizes.
		return false
	} catch (e: Throwable) {
		return false
	}
}

/**
 * A null result means the capture request leaves the frame-rate key unset. This happens when the
 * camera reports no ranges or the lookup throws.
 */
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
	// pickSize may rewrite cfgWidth and cfgHeight, and the ImageReader below is created from these
	// rewritten values.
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
	// The thread is stored at once so that stopInternal can quit it even when a later step fails.
	cameraThread = th
	// Callbacks run on this dedicated looper, not on the calling thread. The awaits below block
	// the caller, so callbacks posted to it could never run and every wait would time out.
	cameraHandler = Handler(th.looper)

	val latch = CountDownLatch(1)
	try {
		// The open result is not returned here. After the wait it is read from cameraDevice.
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
		// The listener is bound to cameraHandler, so frame callbacks run on the camera thread too.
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
		// Surfaces is the fixed output set of the session. A surface left out here cannot be
		// targeted by a request later.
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
		// TEMPLATE_RECORD with continuous-video autofocus suits a steady stream rather than
		// stills.
		val req = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
		req.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
		req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
		val ch = cm.getCameraCharacteristics(cameraId)
		// The frame-rate range is worked out again from the same camera's characteristics, against
		// cfgFps.
		val fps = pickFpsRange(ch)
		if (fps != null) req.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps)
		if (encSurface != null) req.addTarget(encSurface!!)
		req.addTarget(imageReader!!.getSurface())
		// No capture callback is given. Frames reach the program only through the target surfaces.
		captureSession!!.setRepeatingRequest(req.build(), null, cameraHandler)
	} catch (e: Throwable) {
		errDetail = "下发采集请求失败: " + e.message
		return false
	}
	return true
}
