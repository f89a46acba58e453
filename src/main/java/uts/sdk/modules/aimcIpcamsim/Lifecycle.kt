/*
 * Brings the streaming pipeline up and tears it down. setupThread runs numbered steps in order:
 * encoder, camera, buffers, optional audio, RTSP server, optional ONVIF server and discovery,
 * foreground service, then the preview and encode threads. The shared running flag that every loop
 * polls is set first, and "running" state is announced last. Any fatal step records errDetail,
 * calls stopInternal, and then calls setState("error", "") with an empty detail so the recorded
 * message is kept. stopInternal tolerates partly built state: every release is null-checked and
 * wrapped, and each field is cleared, so it can run after a failure at any step.
 */
package uts.sdk.modules.aimcIpcamsim

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.util.ArrayList
import kotlin.concurrent.withLock

// ───────────────────────── 停止 / 关闭 ─────────────────────────

fun closeQuiet(s: ServerSocket?) {
    if (s == null) return
    try { s.close() } catch (_: Throwable) {}
}

fun stopInternal() {
    // running is cleared first. Loops woken by the closed sockets below then see it and exit
    // instead of retrying.
    running.set(false)
    encColorFormat = Int.MIN_VALUE
    encColorName = ""
    snapshotAtMs = 0
    previewThread = null

    // 关客户端会话(终止媒体推流)
    var i = rtspClients.size - 1
    // Walking from the end keeps the remaining indexes valid even if an entry is removed during
    // the loop.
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
        // The lock was made non-reference-counted in setupThread, so one release frees it however
        // often acquire ran.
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
        // quitSafely lets callbacks already queued on the camera thread finish before the looper
        // stops.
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
    // The old thread list is replaced, not joined. Those threads end by themselves once running is
    // false and their sockets are closed.
    helperThreads = ArrayList()
}

// ───────────────────────── setup 编排 ─────────────────────────

fun setupThread() {
    // running is set before any thread starts, so loops do not exit on their first check.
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
            // A port already in use aborts the whole setup, not only RTSP.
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
                        // Not reference-counted, so the single release in stopInternal is enough.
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

        // State becomes "running" only after every thread has started. startedAtMs is stamped
        // right after.
        setState("running", "")
        startedAtMs = nowMs()
    } catch (e: Throwable) {
        errDetail = "启动失败: " + e.message
        stopInternal()
        setState("error", "")
    }
}
