package uts.sdk.modules.aimcIpcamsim

import android.content.Context
import android.content.Intent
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
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.view.Surface

import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.text.Charsets

// Shared camera, codec and socket state, the WS-Security check, the WS-Discovery
// probe answer, and the routines that start and stop the whole streaming service.

/**
 * aimc-ipcamsim —— UTS Android 原生插件,把手机摄像头模拟为一路 ONVIF IPCamera。
 *
 * 一个进程内同时跑:
 * - RTSP server(默认 8554)
 * - ONVIF HTTP/SOAP server(默认 8080)+ WS-Security UsernameToken 校验
 * - WS-Discovery 组播应答(UDP 3702)
 */
// ───────────────────────── 状态 ─────────────────────────

private var startedAtMs = 0L

private var running = AtomicBoolean(false)
private var errDetail = ""

// 配置
private var cfgRtspPort = 8554
private var cfgOnvifEnabled = true
private var cfgOnvifPort = 8080
private var cfgDiscoveryEnabled = true
private var cfgAuthUser = "admin"
private var cfgAuthPass = ""
private var cfgDeviceName = "AIMC-IPCam"
private var cfgAudioEnabled = true
private var deviceUuid: String? = null
private var serviceClassAvailable = false

// JPEG/帧快照
private var imgLock = ReentrantLock()
private var latestImage: Image? = null

private var lastJpeg: ByteArray? = null
private var lastFrameAtMs = 0L

private var snapshotAtMs = 0L

// H.264 编码
private var codec: MediaCodec? = null
private var encSurface: Surface? = null
private var encColorFormat = Int.MIN_VALUE
private var encColorName = ""
private var lastEncOutAtMs = 0L
private var spsBare: ByteArray? = null
private var ppsBare: ByteArray? = null

// 音频
private var audioActive = false
private var audioRecord: AudioRecord? = null
private var audioCodec: MediaCodec? = null
private var audioCsd: ByteArray? = null
private var pcmChunk: ByteArray? = null

// 相机
private var cameraDevice: CameraDevice? = null
private var captureSession: CameraCaptureSession? = null
private var imageReader: ImageReader? = null
private var cameraThread: HandlerThread? = null
private var cameraHandler: Handler? = null

// 网络/线程
private var helperThreads: ArrayList<Thread> = ArrayList()

private var rtspServer: ServerSocket? = null
private var onvifServer: ServerSocket? = null
private var discSocket: MulticastSocket? = null
private var mcastLock: WifiManager.MulticastLock? = null
private var previewThread: Thread? = null

// 客户端会话表(线程安全)
private var rtspClients = CopyOnWriteArrayList<RtspClient>()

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
