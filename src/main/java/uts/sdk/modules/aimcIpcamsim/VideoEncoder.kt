/*
 * Turns camera frames into H.264 with MediaCodec and hands the encoded output to fanoutEncoded.
 * createEncoder tries Surface input first; without a surface, encodeLoop takes the latest Image
 * under imgLock and converts it to NV12 in nv12Buf. feedEncoder then lays the frame out in the
 * codec's colour format and queues it. drainEncoder pulls the output, caches SPS and PPS for
 * buildSdp and updates the time used by the stall watchdog. previewLoop separately turns throttled
 * NV12 snapshots into JPEGs in lastJpeg, and allocBuffers must run first, because the converters
 * do nothing while their buffers are null.
 */
package uts.sdk.modules.aimcIpcamsim

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import kotlin.concurrent.withLock

// ==================== encoder ====================


fun createEncoder(): Boolean {
    // The same format f is reused by the first fallback after a colour format is added. The last
    // fallback builds a new format instead.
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
        // Surface input sets no colour format here, since frames arrive through the surface made
        // by createInputSurface.
        c.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface must be created after configure and before start.
        val s = c.createInputSurface()
        c.start()
        // Success clears codecDegradeNote. Each fallback instead records which degraded mode was
        // chosen.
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
                // input and VBR bitrate mode.
                val vbrFormat = MediaFormat.createVideoFormat("video/avc", cfgWidth, cfgHeight)
                vbrFormat.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                )
                vbrFormat.setInteger(MediaFormat.KEY_BIT_RATE, cfgBitrate)
                vbrFormat.setInteger(MediaFormat.KEY_FRAME_RATE, cfgFps)
                vbrFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, cfgGopSec.toFloat())
                vbrFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                val c2 = MediaCodec.createEncoderByType("video/avc")
                c2.configure(vbrFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); c2.start()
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
    // For 1280×720, each of the three buffers holds 1,382,400 bytes.
    nv12Buf = ByteArray(size); nv21Buf = ByteArray(size); planarBuf = ByteArray(size)
    // The scratch buffers are dropped so that convertImageToNv12 sizes them again for the new
    // resolution's strides.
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
    // Positions are reset so the bulk reads below start at each plane's first byte.
    yBuf.position(0); uBuf.position(0); vBuf.position(0)
    val yStride = yp.rowStride
    val ySize = w * h
    if (yStride == w) {
        // When rows carry no padding, a single bulk copy of w*h bytes fills the Y plane.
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
    // In NV12 the interleaved UV block follows Y, with h/2 rows of w bytes each.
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
        // half is w/2 because each chroma sample covers two pixels across; for width 1280, 640 UV
        // pairs are written per row.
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
    // Every byte pair after the Y plane is swapped: U=0x10, V=0x80 becomes 0x80, 0x10.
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
        // Source chroma rows are w bytes, holding w/2 UV pairs. Destination rows are w/2 bytes in
        // each plane.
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
    // The snapshot buffer is reallocated when the frame size changes, for example after
    // allocBuffers runs for a new resolution.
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
            // lastJpeg and its time are replaced together under imgLock, the same lock that guards
            // latestImage.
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
    // Int.MIN_VALUE marks the codec's input colour format as not yet read.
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
    // Flags 0 queue an ordinary frame. Its timestamp is the ptsUs that encodeLoop set just before.
    c.queueInputBuffer(inIdx, 0, len, ptsUs, 0)
}

fun drainEncoder() {
    val c = codec ?: return
    while (true) {
        // A new BufferInfo is used for every dequeue, so no values carry over from the previous
        // buffer.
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
                // Codec-config buffers hold parameter sets, not a picture, so they are cached and
                // never passed to fanoutEncoded.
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
                    // The frame goes out with the presentation time the encoder reports for it,
                    // and lastEncOutAtMs then feeds the stall watchdog in encodeLoop.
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
        // csd-0 is stored as SPS and csd-1 as PPS without checking the NAL type, unlike the
        // codec-config path in drainEncoder.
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
        // A 4-byte start code 00 00 00 01 matches here on its last three bytes. Its extra leading
        // zero ends the previous span and is trimmed by emitNalu. For example, 00 00 00 01 67 AA
        // 00 00 00 01 68 BB yields [67 AA] and [68 BB].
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
    // Every trailing zero byte is trimmed, not only one. A span made only of zeros adds nothing to
    // the result.
    while (end > start && data[end - 1].toInt() == 0) end--
    if (end > start) {
        val n = end - start
        val out = ByteArray(n)
        System.arraycopy(data, start, out, 0, n)
        res.add(out)
    }
}
