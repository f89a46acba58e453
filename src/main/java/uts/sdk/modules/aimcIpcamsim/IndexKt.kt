package uts.sdk.modules.aimcIpcamsim

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.os.Bundle
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toUpperCase
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

// ============ 状态 ============
private val running = AtomicBoolean(false)
private var errDetail = ""
private var startedAtMs = 0L
private var serviceClassAvailable = false

private var codec: MediaCodec? = null

// ============ 配置（start） ============
private var cfgFacing = "back"
private var cfgWidth = 1280
private var cfgHeight = 720
private var cfgFps = 25
private var cfgBitrate = 2500000
private var cfgGopSec: Number = 2   // 关键帧间隔（秒）
private var cfgProfile = "baseline"
private var cfgRateMode = "cbr"
private var cfgRtspPort = 8554
private var cfgOnvifEnabled = true
private var cfgOnvifPort = 8080
private var cfgDiscoveryEnabled = true
private var cfgMaxClients = 4
private var cfgAuthEnabled = false
private var cfgAuthUser = "admin"
private var cfgAuthPass = ""
private var cfgDeviceName = "AIMC-IPCam"
private var cfgNetworkName = ""
private var cfgAudioEnabled = true
private var cfgAudioSampleRate = 44100
private var cfgAudioBitrate = 64000
private var exitIp = ""

// ============ 抓图 ============
// lastJpeg 的读写均在 imgLock 保护下进行
private val imgLock = ReentrantLock()
private var lastJpeg: ByteArray? = null
private var encColorName = ""             // 编码输入格式名称
private var codecDegradeNote = ""         // 降档原因（供 status 返回）
private var audioNote = ""                // 音频降级原因（供 status 展示）

// ============ 时间戳 ============
private var ptsUs = 0L

// ============ 音频 ============
private var audioCsd: ByteArray? = null
private var audioActive = false                  // 音频采集是否在跑（降级标记）

// ============ 客户端注册表 ============
private val rtspClients = CopyOnWriteArrayList<RtspClient>()

// ============ uuid ============
private lateinit var deviceUuid: String

// ============ 流量统计 ============
private lateinit var framesSent: AtomicLong
private lateinit var framesDropped: AtomicLong
private lateinit var bytesSent: AtomicLong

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
	var snapUrl_ = ""
	var mjpegUrl_ = ""
	if (exitIp.isNotEmpty()) {
		baseUrl = "rtsp://" + exitIp + ":" + cfgRtspPort + "/live"
		if (cfgOnvifEnabled) {
			onvifUrl = xaddrOnvif()
			snapUrl_ = xaddrSnapshot()
			mjpegUrl_ = xaddrMjpeg()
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
		errorDetail = errDetail,
		exitIp = exitIp,
		baseUrl = baseUrl,
		onvifUrl = onvifUrl,
		snapUrl = snapUrl_,
		mjpegUrl = mjpegUrl_,
		uptimeSec = uptime,
		clientCount = clients.length,
		totalOutKbps = totalOutKbps,
		bytesSentMB = sentTotal / (1024.0 * 1024.0),
		framesSent = framesSent.get().toDouble(),
		framesDropped = framesDropped.get().toDouble(),
		clients = clients,
		jpeg = b64Of(jpegCopy),
		degradeNote = note,
		curWidth = cfgWidth.toDouble(),
		curHeight = cfgHeight.toDouble(),
		fps = cfgFps.toDouble(),
		curBitrate = cfgBitrate.toDouble(),
		audioStatus = audioStatus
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
