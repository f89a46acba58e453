package uts.sdk.modules.aimcIpcamsim

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean

var running = AtomicBoolean(false)
var codec: MediaCodec? = null
var spsBare: ByteArray? = null                    // 不含起始码的 SPS
var ppsBare: ByteArray? = null                    // 不含起始码的 PPS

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
var cfgAudioSampleRate: Int = 44100   // AAC 首选；若设备不支持则 AudioRecord 采样失败→降级
var cfgAudioBitrate: Int = 64000

var audioActive: Boolean = false
var audioRecord: AudioRecord? = null
var audioCodec: MediaCodec? = null
var audioCsd: ByteArray? = null                   // ASC（AudioSpecificConfig，2字节）
var audioSamples: Long = 0
var pcmChunk: ByteArray? = null
var audioNote: String = ""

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
