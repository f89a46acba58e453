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
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import java.net.MulticastSocket
import java.net.ServerSocket
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

/**
 * Set by start from a reflection lookup of the IpcamService class, so it stays false until start
 * has run at least once.
 */
var serviceClassAvailable = false

var coreLock: ReentrantLock = ReentrantLock()
/**
 * Both start and stop check this flag together with the state string, so a session counts as
 * active when either says so.
 */
var running = AtomicBoolean(false)
var stateStr: String = "idle"
var errDetail: String = ""      // 最近 error 信息
/**
 * getStatus reports uptime only while running is true and this is above zero, so a value of zero
 * gives an uptime of 0.
 */
var startedAtMs: Long = 0               // 启动时刻

// --- 当前生效参数 ---
var cfgFacing: String = "back"
var cfgWidth: Int = 1280
var cfgHeight: Int = 720
var cfgFps: Int = 25
var cfgBitrate: Int = 2_500_000
/**
 * Kept as a Number without toInt, so a fractional value from the config reaches later code
 * unrounded.
 */
var cfgGopSec: Number = 2
var cfgProfile: String = "baseline"
var cfgRateMode: String = "cbr"
var cfgRtspPort: Int = 8554
var cfgOnvifEnabled: Boolean = true
var cfgOnvifPort: Int = 8080
var cfgDiscoveryEnabled: Boolean = true
/**
 * start does not reject a value outside 1..8; it resets it to 4 instead.
 */
var cfgMaxClients: Int = 4
var cfgAuthEnabled: Boolean = false       // 默认不要求认证
var cfgAuthUser: String = "admin"
var cfgAuthPass: String = ""
var cfgDeviceName: String = "AIMC-IPCam"
/**
 * Passed to pickExitIp in start; an absent key becomes the empty string.
 */
var cfgNetworkName: String = ""

// --- 音频采集 ---
var audioRecord: AudioRecord? = null
var audioActive: Boolean = false
var audioCodec: MediaCodec? = null
var audioSamples: Long = 0
var audioCsd: ByteArray? = null
var pcmChunk: ByteArray? = null

var cfgAudioEnabled: Boolean = true
/**
 * When audio is enabled, start accepts only 8000, 11025, 16000, 22050, 32000, 44100 or 48000, and
 * each of these has its own index in aacFreqIdx.
 */
var cfgAudioSampleRate: Int = 44100

var cfgAudioBitrate: Int = 64000

/**
 * getStatus builds the RTSP, ONVIF, snapshot and MJPEG URLs only when this is non-empty.
 */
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

/**
 * getStatus holds this lock only long enough to copy the lastJpeg reference, then encodes the copy
 * outside the lock.
 */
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

var rtspClients = CopyOnWriteArrayList<RtspClient>()

/**
 * Replaced with a fresh random UUID on every start, so each session gets a new device id.
 */
var deviceUuid: String = UUID.randomUUID().toString()

// --- 诊断计数器 ---
var bytesSent = AtomicLong(0)
var framesSent = AtomicLong(0)
var framesDropped = AtomicLong(0)

// --- 客户端计数器 ---
var clientCounter = AtomicLong(0)

// ───────────────────────── 能力探测 ─────────────────────────

fun getCapabilities(): CapsResult {
    // The network list and the service and audio probes run before the context check, so they come
    // back even when the result is a failure.
    val cameras = UTSArray<CameraCaps>()
    val nets = listNetworks()
    var svc = false
    try {
        Class.forName("uts.sdk.modules.aimcIpcamsim.IpcamService")
        svc = true
    } catch (_: Throwable) {}
    var aud = false
    try {
        // The audio probe is fixed at 44100 Hz mono 16-bit, whatever the configured rate; any
        // minimum buffer size above zero counts as support.
        aud = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0
    } catch (_: Throwable) {}

    val ctx = appCtx()
    if (ctx == null) {
        // The camera array is still empty here, so the caller gets no cameras, only the networks
        // and the probe flags.
        return CapsResult(false, "无法获取应用上下文", cameras, nets, svc, aud)
    }
    try {
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (cid in cm.getCameraIdList()) {
            var facing = "unknown"
            val ch = cm.getCameraCharacteristics(cid)
            val f = ch.get(CameraCharacteristics.LENS_FACING)
            // Any lens that is neither back nor front, such as an external one, keeps the facing
            // "unknown".
            if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) facing = "back"
            if (f != null && f == CameraCharacteristics.LENS_FACING_FRONT) facing = "front"
            cameras.push(CameraCaps(cid, facing, supportedSizesOf(cm, cid)))
        }
    } catch (e: Throwable) {
        // Cameras already pushed before the exception stay in the result, so a failure can still
        // carry a partial list.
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
	// The state becomes "starting" before the setup thread is spawned, so a second call made
	// during setup is refused here.
	if (running.get() || getState() == "starting") {
		return StartResult(false, "已在运行中")
	}
	// 缺省字段回落默认值；真正非法的参数（分辨率太小/码率越界/端口冲突）直接拒绝启动。
	cfgFacing = cfg.getString("facing") ?: "back"
	// String and boolean fields fall back to defaults when absent, but numeric fields keep the
	// value from the previous call. If one start passed width 1920 and the next omits width, 1920
	// is used again.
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
	// An explicit empty name is treated the same as a missing one.
	if (cfgDeviceName.isEmpty()) cfgDeviceName = "AIMC-IPCam"
	cfgNetworkName = cfg.getString("networkName") ?: ""

	// 音频参数解析
	cfgAudioEnabled = cfg.getBoolean("audioEnabled") ?: true
	cfg.getNumber("sampleRate")?.let { cfgAudioSampleRate = it.toInt() }
	cfg.getNumber("audioBitrate")?.let { cfgAudioBitrate = it.toInt() }

	// These checks run after the globals were assigned, so a rejected config still leaves the new
	// values in the cfg fields.
	if (cfgWidth < 160 || cfgHeight < 120) return StartResult(false, "分辨率过小")
	if (cfgFps < 5 || cfgFps > 60) return StartResult(false, "帧率超出范围")
	if (cfgBitrate < 64_000 || cfgBitrate > 20_000_000) return StartResult(false, "码率超出范围")

	// 音频参数校验
	if (cfgAudioEnabled) {
		// The membership test applies only when audio is enabled; with audio off, any sample rate
		// and bitrate pass.
		if (cfgAudioSampleRate != 8000 && cfgAudioSampleRate != 11025 && cfgAudioSampleRate != 16000 &&
			cfgAudioSampleRate != 22050 && cfgAudioSampleRate != 32000 && cfgAudioSampleRate != 44100 &&
			cfgAudioSampleRate != 48000) {
			return StartResult(false, "音频采样率不支持")
		}
		if (cfgAudioBitrate < 16_000 || cfgAudioBitrate > 192_000) return StartResult(false, "音频码率超出范围(16k~192k)")
	}

	if (cfgRtspPort < 1024 || cfgRtspPort > 65535) return StartResult(false, "RTSP 端口无效")
	if (cfgOnvifEnabled) {
		// The ONVIF port checks are skipped when ONVIF is disabled, so its port may then equal the
		// RTSP port.
		if (cfgOnvifPort < 1024 || cfgOnvifPort > 65535) return StartResult(false, "ONVIF 端口无效")
		if (cfgOnvifPort == cfgRtspPort) return StartResult(false, "ONVIF 端口与 RTSP 端口不能相同")
		if (!portFree(cfgOnvifPort)) return StartResult(false, "ONVIF 端口 " + cfgOnvifPort.toString() + " 已被占用")
	}
	if (cfgMaxClients < 1 || cfgMaxClients > 8) cfgMaxClients = 4

	// 端口占用前置校验
	if (!portFree(cfgRtspPort)) return StartResult(false, "RTSP 端口 " + cfgRtspPort.toString() + " 已被占用")

	// 挑选出口网卡，失败则拒绝启动
	val ipOk = pickExitIp(cfgNetworkName)
	// pickExitIp also fills exitIp and exitIfName, which getStatus later reads.
	if (!ipOk) return StartResult(false, "未检测到可用网络，请连接 WiFi 或热点")

	val ctx = appCtx() ?: return StartResult(false, "无法获取应用上下文")

	// 只做相机权限自检，未授予直接返回错误
	if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
		// Only the camera permission is checked here; the microphone permission is not checked by
		// start.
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
	// The timestamp counter restarts at zero for each new session.
	ptsUs = 0L

	errDetail = ""
	codecDegradeNote = ""
	audioNote = ""
	audioActive = false
	audioCsd = null

	deviceUuid = UUID.randomUUID().toString()

	// Everything after this point runs in setupThread; start returns before the camera, encoder or
	// servers exist.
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
	// stopInternal runs synchronously on the caller's thread, and the state only becomes "idle"
	// after it returns.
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
	// Uses the same range as start. On success cfgBitrate changes even when nothing is running, so
	// a later start that omits bitrate uses this value.
	if (b < 64_000 || b > 20_000_000) return StartResult(false, "码率超出范围")
	cfgBitrate = b
	val c = codec
	if (c != null && running.get()) {
		return try {
			val params = Bundle()
			params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, b)
			// PARAMETER_KEY_VIDEO_BITRATE applies to the live encoder without reconfiguring it.
			c.setParameters(params)
			StartResult(true, "")
		} catch (e: Throwable) {
			StartResult(false, "热调码率失败: " + e.message)
		}
	}
	// Returning success here means only that the value was stored for the next start.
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
	imgLock.lock()
	val jpegCopy = lastJpeg
	imgLock.unlock()
	for (obj in rtspClients) {
		val durSec = (nowMs - obj.connectedAtMs) / 1000.0
		// UDP clients are all credited with the global byte total, while TCP clients use their own
		// session bytes. For example, 1,250,000 bytes over 10 s gives 1,250,000 / 10 × 8 / 1000 =
		// 1000 kbps.
		val sentBytes = if (obj.transport == "udp") sentTotal else obj.sessionBytes
		// During a client's first half second its rate is reported as 0, which avoids huge values
		// from dividing by a tiny duration.
		val kbps = if (durSec > 0.5) (sentBytes.toDouble() / durSec) * 8.0 / 1000.0 else 0.0
		totalOutKbps += kbps
		clients.push(ClientInfo(obj.ip, obj.transport.toUpperCase(), durSec, kbps))
	}

	// Uptime is measured in seconds from startedAtMs and is 0 whenever the session is not running.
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
		// The parts of the note are joined with a full-width semicolon; the audio note is appended
		// last.
		if (note.isNotEmpty()) note += "；"
		note += "编码输入格式 " + encColorName
	}
	if (audioNote.isNotEmpty()) {
		if (note.isNotEmpty()) note += "；" + audioNote else note = audioNote
	}
	// Integer division drops fractions of a kbps. For example, 44100 Hz at 64000 bps gives "AAC
	// 44100Hz 64kbps", and 96500 bps would show as 96kbps.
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

/**
 * Forwards to start unchanged, with the same validation, side effects and result.
 */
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
	// Maps a rate to its MPEG-4 AAC sampling-frequency index; 48000 gives 3. Any unlisted rate
	// silently falls back to 4, the index for 44100.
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
	// The test is exact and depends on order, so a portrait 720×1280 returns false; only these
	// four landscape 16:9 sizes match.
	if (w == 640 && h == 360) return true
	if (w == 1280 && h == 720) return true
	if (w == 1920 && h == 1080) return true
	if (w == 2560 && h == 1440) return true
	return false
}
