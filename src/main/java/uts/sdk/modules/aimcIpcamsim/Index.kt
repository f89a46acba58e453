package uts.sdk.modules.aimcIpcamsim

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.AudioRecord
import android.media.ImageReader
import android.media.MediaCodec
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.net.MulticastSocket
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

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
var latestImage: android.media.Image? = null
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
var bytesSent = java.util.concurrent.atomic.AtomicLong(0)
var framesSent = java.util.concurrent.atomic.AtomicLong(0)
var framesDropped = java.util.concurrent.atomic.AtomicLong(0)

// --- 客户端计数器 ---
var clientCounter = java.util.concurrent.atomic.AtomicLong(0)

private val RTP_MAX = 1400
