/*
 * Captures microphone PCM and encodes it to AAC-LC on a background thread, passing each encoded
 * frame to fanoutAudio. startAudio checks the context, the permission and the minimum buffer size,
 * builds the encoder before the recorder, and then starts audioLoop. audioLoop reads fixed chunks,
 * hands each one to feedAudioEncoder, and empties the codec with drainAudioEncoder until running
 * or audioActive turns false. The functions share audioRecord, audioCodec, pcmChunk, audioSamples,
 * audioCsd and audioNote. Every failure path writes audioNote and leaves audioActive false, so
 * video carries on alone. audioCsdHex turns the AudioSpecificConfig into hex, from the encoder's
 * output once it exists or built from the settings before that.
 */
package uts.sdk.modules.aimcIpcamsim

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder

// ── 音频：MediaCodec(AAC-LC) ＋ AudioRecord ──
// 音频任意环节失败即降级为纯视频推流。

// 启动音频采集 + AAC 编码线程。权限/支持性任一不具备 → 返回 false + 原因，不影响视频。
fun startAudio(): Boolean {
    // audioActive is cleared before any check, so every early return below leaves audio off,
    // including one that follows an earlier session.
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
    // The encoder is created before the recorder, so a codec failure needs no recorder cleanup.
    // createAudioEncoder writes its own audioNote.
    if (!createAudioEncoder()) return false
    var rec: AudioRecord? = null
    try {
        // The buffer is four times the platform minimum. A minimum of 1000 bytes gives 4000.
        rec = AudioRecord(MediaRecorder.AudioSource.MIC, cfgAudioSampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        if (rec.state != AudioRecord.STATE_INITIALIZED) { audioNote = "初始化录音器失败（麦克风可能被占用），本次为纯视频推流"; return false }
        rec.startRecording()
    } catch (e: Throwable) {
        audioNote = "启动录音失败: " + e.message
        // A failed release is ignored, so audioNote keeps the reason from the failed start.
        try { rec?.release() } catch (e2: Throwable) { }
        return false
    }
    audioRecord = rec
    // Cleared so that an ASC from an earlier session is not reused.
    audioCsd = null
    audioSamples = 0
    // 2048 bytes of 16-bit mono PCM is 1024 samples per read.
    pcmChunk = ByteArray(2048)
    audioActive = true
    // The thread is not kept anywhere. It ends by itself once running or audioActive is false, or
    // once degradeAudio clears the fields it reads.
    Thread { audioLoop() }.start()
    return true
}

// 录音 → 编码循环；读取连续失败超过 20 次或编码异常时降级
fun audioLoop() {
    var fails = 0
    while (running.get() && audioActive) {
        // The fields are copied into locals every round because degradeAudio or stopInternal may
        // null them from another thread. A null here ends the loop.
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
        // The counter resets only here, after a successful encode.
        fails = 0
    }
}

fun createAudioEncoder(): Boolean {
    return try {
        // One channel at cfgAudioSampleRate matches the mono 16-bit PCM that startAudio records.
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, cfgAudioSampleRate, 1)
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, cfgAudioBitrate)
        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        c.start()
        // audioCodec is set only after start() succeeds, so feedAudioEncoder and drainAudioEncoder
        // never see an unstarted codec.
        audioCodec = c
        true
    } catch (e: Throwable) {
        audioNote = "创建 AAC 编码器失败，本次为纯视频推流"; false
    }
}

/**
 * Each stop and release has its own try, so one failing call does not skip the rest. Clearing
 * pcmChunk and audioRecord also makes audioLoop break on its next round.
 */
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
    // With no codec the chunk is dropped without a sound.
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
        // A format change carries csd-0. The loop continues so that output already waiting is
        // still drained in the same pass.
        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            captureAudioCsd(c.getOutputFormat())
            continue
        }
        // Any other negative index, such as try-again-later, ends this drain until the next chunk.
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
        // Every dequeued buffer, config buffers included, goes back to the codec. Otherwise the
        // codec would run out of output buffers.
        c.releaseOutputBuffer(outIdx, false)
    }
}

/**
 * A missing csd-0 key leaves audioCsd as it was. The whole buffer from position 0 is copied.
 */
fun captureAudioCsd(f: MediaFormat) {
    try {
        val b0 = f.getByteBuffer("csd-0") ?: return
        b0.position(0)
        val arr = ByteArray(b0.remaining()); b0.get(arr, 0, arr.size)
        audioCsd = arr
    } catch (e: Throwable) { }
}

/**
 * The result is always four hex characters, each byte going through hex2. Only the first two bytes
 * of a longer audioCsd are used.
 */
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
