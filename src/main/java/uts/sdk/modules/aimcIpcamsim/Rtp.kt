/*
 * Turns encoded H.264 frames and AAC access units into RTP packets and delivers them to every RTSP
 * client that has requested PLAY. For video, fanoutEncoded splits a frame into NAL units.
 * packetizeFrame then wraps them as whole-NAL payloads or FU-A fragments, and for IDR frames puts
 * a STAP-A from buildStapA in front. A 12-byte RTP header is added per client, because each client
 * has its own sequence counter and SSRC. UDP clients get one datagram per packet, while TCP
 * clients get the whole frame as one $-interleaved block offered to their queue. The per-client
 * fields needIdr and overflowStreak decide which frames are skipped, when requestSyncFrame asks
 * the encoder for a keyframe, and when a client is closed.
 */
package uts.sdk.modules.aimcIpcamsim

import android.media.MediaCodec
import android.os.Bundle
import java.net.DatagramPacket
import java.util.ArrayList

// ── RTP 封装 ──
// 单个 RTP 包的最大字节数（含 12 字节 RTP 头）
val RTP_MAX = 1200
/**
 * Packs spsBare and ppsBare into one STAP-A payload, or returns null if either is missing. A
 * 10-byte SPS and a 4-byte PPS give 1 + 2 + 10 + 2 + 4 = 19 bytes.
 */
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

/**
 * Returns payloads without RTP headers, since the header is built per client later. A NAL of up to
 * RTP_MAX - 12 = 1188 bytes is sent whole, and a larger one is split into FU-A fragments. The
 * leading STAP-A packet is never marked.
 */
fun packetizeFrame(nalus: ArrayList<ByteArray>, isIdr: Boolean): ArrayList<Pkt> {
    val pkts = ArrayList<Pkt>()
    if (isIdr) { val st = buildStapA(); if (st != null) pkts.add(Pkt(st, false)) }
    for (i in nalus.indices) {
        val nalu = nalus[i]
        if (nalu.size <= RTP_MAX - 12) {
            // With three NALs, only the one at index 2 sets the marker, so the marker closes the
            // frame.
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
                // off starts at 1, so only the first fragment gets the start bit. Only the
                // fragment that reaches the end of the NAL gets the end bit.
                val isStart = (off == 1); val isEnd = (end == nalu.size)
                val pkt = ByteArray(fragLen + 2)
                // FU indicator: type 28 (FU-A) with the original NRI, so a receiver keeps the
                // NAL's importance.
                pkt[0] = (nri or 28).toByte()
                // FU header: the original NAL type in the low 5 bits, plus 0x80 for start and 0x40
                // for end.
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

/**
 * Split one encoded H.264 frame into RTP packets and send them to every
 * client that has requested PLAY.
 */
fun fanoutEncoded(data: ByteArray, pts: Long) {
    // If the split finds no NAL units, nothing is sent and no counters change.
    val nalus = splitNalus(data, data.size)
    if (nalus.size == 0) {
        return
    }
    // The NAL type is the low 5 bits of the first byte, and 5 is an IDR slice. Only the first NAL
    // of the frame is checked.
    val isIdr = (nalus[0][0].toInt() and 0x1f) == 5
    // RTP video clock is 90 kHz; pts is in microseconds.
    val ts90 = (pts * 9) / 100
    // Packets are built once per frame and shared by all clients. Only the RTP header differs
    // between clients.
    val pkts = packetizeFrame(nalus, isIdr)
    if (pkts.size == 0) {
        return
    }

    // Counted once per frame, whether or not any client receives it.
    framesSent.incrementAndGet()

    for (c in rtspClients) {
        if (!c.playRequested) {
            continue
        }
        // A client waiting for a keyframe gets nothing until an IDR frame arrives, so its decoder
        // restarts from a complete reference.
        if (c.needIdr && !isIdr) {
            continue
        }
        // Any transport value other than "tcp" takes the UDP path.
        if (c.transport != "tcp") {
            // ── UDP: per-packet datagrams ──────────────────────────
            // Each RTP packet goes out as its own datagram (no $-interleave framing).
            val out = ArrayList<ByteArray>(pkts.size)
            // All headers are built before the first send, so the client's sequence number
            // advances by the whole frame even if a send fails partway through.
            for (i in 0 until pkts.size) {
                val p = pkts[i]
                out.add(buildRtpPacket(c, p.data, ts90, p.marker))
            }
            var ok = true
            for (i in 0 until out.size) {
                try {
                    val ra = c.udpRemote
                    val sock = c.udpSocket
                    // With no remote address or socket, the packet is skipped and no bytes are
                    // counted.
                    if (ra != null && sock != null) {
                        val b = out[i]
                        sock.send(DatagramPacket(b, b.size, ra))
                        bytesSent.addAndGet(b.size.toLong())
                    }
                } catch (e: Throwable) {
                    // A send failure skips the rest of this frame for this client. A partial frame
                    // is never followed by dependent frames, because of needIdr.
                    ok = false
                    framesDropped.incrementAndGet()
                    c.needIdr = true
                    requestSyncFrame()
                    break
                }
            }
            if (ok) {
                // This is reached when no send threw, so the client leaves keyframe-wait.
                c.needIdr = false
            }
            continue
        }
        // ── TCP: one interleaved block per frame, queued for the writer thread ──
        var total = 0
        // Each packet costs 4 interleave bytes, 12 RTP header bytes and its payload. A 1400-byte
        // payload takes 1416 bytes.
        for (p in pkts) { total += 4 + 12 + p.data.size }
        // total was computed from the same packets, so pos ends exactly at wire.size.
        val wire = ByteArray(total)
        var pos = 0
        for (p in pkts) {
            val pktLen = 12 + p.data.size
            wire[pos] = 0x24; pos++ // $
            wire[pos] = c.interleaved.toByte(); pos++
            wire[pos] = ((pktLen shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (pktLen and 0xFF).toByte(); pos++
            // RTP header
            val seq = c.seq; c.seq = (c.seq + 1) and 0xFFFF
            // Same header layout as buildRtpPacket, written straight into the block. Each packet
            // takes the next sequence number, wrapping 65535 to 0.
            wire[pos] = 0x80.toByte(); pos++
            wire[pos] = (if (p.marker) 0xE0 else 0x60).toByte(); pos++ // PT96 + M
            wire[pos] = ((seq shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (seq and 0xFF).toByte(); pos++
            wire[pos] = ((ts90 shr 24) and 0xFF).toByte(); pos++
            wire[pos] = ((ts90 shr 16) and 0xFF).toByte(); pos++
            wire[pos] = ((ts90 shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (ts90 and 0xFF).toByte(); pos++
            wire[pos] = ((c.ssrc shr 24) and 0xFF).toByte(); pos++
            wire[pos] = ((c.ssrc shr 16) and 0xFF).toByte(); pos++
            wire[pos] = ((c.ssrc shr 8) and 0xFF).toByte(); pos++
            wire[pos] = (c.ssrc and 0xFF).toByte(); pos++
            p.data.copyInto(wire, pos)
            pos += p.data.size
        }
        // offer never blocks: a full queue means the client is too slow.
        val accepted = c.queue.offer(OutPkt(wire, c.interleaved, true))
        // The frame was queued whole, so the client leaves keyframe-wait and its run of overflows
        // restarts at zero.
        if (accepted) {
            c.needIdr = false
            c.overflowStreak = 0
        } else {
            // Frame dropped: wait for the next keyframe so the client never gets
            // a broken H.264 stream; close it after 30 overflows in a row.
            framesDropped.incrementAndGet()
            c.needIdr = true
            c.overflowStreak = c.overflowStreak + 1
            // Only consecutive rejections count, because any accepted frame resets the streak to
            // 0.
            if (c.overflowStreak >= 30) {
                closeClient(c)
            } else {
                requestSyncFrame()
            }
        }
    }
}

/** Ask the encoder for a fresh keyframe. */
fun requestSyncFrame() {
    // Does nothing when no codec is set.
    val cc = codec ?: return
    try {
        val p = Bundle()
        // Only the key matters here, so the value is 0.
        p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        cc.setParameters(p)
    } catch (e: Throwable) {
        // sync request is best-effort
    }
}

// ── RTSP / RTP serving ──────────────────────────────────────────────

fun buildRtpPacket(
    c: RtspClient,
    payload: ByteArray,
    ts90: Long,
    marker: Boolean
): ByteArray {
    // Byte 0 is version 2 with no padding, extension or CSRC. Byte 1 is PT 96, with 0x80 added for
    // the marker.
    val total = 12 + payload.size
    val buf = ByteArray(total)
    buf[0] = 0x80.toByte() // V=2 P=0 X=0 CC=0
    buf[1] = (if (marker) 0xE0 else 0x60).toByte() // PT=96 + M
    // Reading seq and advancing it is a side effect, so every call uses up one sequence number on
    // the client.
    val seq = c.seq; c.seq = (c.seq + 1) and 0xFFFF
    buf[2] = ((seq shr 8) and 0xFF).toByte()
    buf[3] = (seq and 0xFF).toByte()
    // Only the low 32 bits of ts90 are written, so the timestamp wraps the way RTP expects.
    buf[4] = ((ts90 shr 24) and 0xFF).toByte()
    buf[5] = ((ts90 shr 16) and 0xFF).toByte()
    buf[6] = ((ts90 shr 8) and 0xFF).toByte()
    buf[7] = (ts90 and 0xFF).toByte()
    buf[8]  = ((c.ssrc shr 24) and 0xFF).toByte()
    buf[9]  = ((c.ssrc shr 16) and 0xFF).toByte()
    buf[10] = ((c.ssrc shr 8) and 0xFF).toByte()
    buf[11] = (c.ssrc and 0xFF).toByte()
    payload.copyInto(buf, 12)
    return buf
}

/** RTP packet for one AAC payload (PT 97, marker set). */
fun buildAudioRtpPacket(
    c: RtspClient,
    payload: ByteArray,
    ts: Long
): ByteArray {
    // The marker is always set, because each packet holds one complete access unit.
    val buf = ByteArray(12 + payload.size)
    buf[0] = 0x80.toByte()
    buf[1] = (0x80 or 97).toByte() // marker + PT97
    // Audio keeps its own sequence counter and SSRC, so the audio and video streams number
    // independently.
    val seq = c.aSeq; c.aSeq = (c.aSeq + 1) and 0xFFFF
    buf[2] = ((seq shr 8) and 0xFF).toByte()
    buf[3] = (seq and 0xFF).toByte()
    buf[4] = ((ts shr 24) and 0xFF).toByte()
    buf[5] = ((ts shr 16) and 0xFF).toByte()
    buf[6] = ((ts shr 8) and 0xFF).toByte()
    buf[7] = (ts and 0xFF).toByte()
    buf[8]  = ((c.aSsrc shr 24) and 0xFF).toByte()
    buf[9]  = ((c.aSsrc shr 16) and 0xFF).toByte()
    buf[10] = ((c.aSsrc shr 8) and 0xFF).toByte()
    buf[11] = (c.aSsrc and 0xFF).toByte()
    payload.copyInto(buf, 12)
    return buf
}

/** Send one AAC access unit to all clients that set up audio. */
fun fanoutAudio(aac: ByteArray) {
    // 8191 is the largest size that fits the 13-bit AU-size field, so larger frames are not sent
    // at all.
    if (aac.size > 8191) {
        return // AAC-hbr 13-bit length cap
    }
    // AU-Header-Section: AU-headers-length = 16 bits, then one AU-header
    // (13 size bits + 3 index bits set to 0), then the raw frame.
    val hdr = ByteArray(4 + aac.size)
    // This value is 16 bits, giving the AU-headers length in bits for exactly one AU-header.
    hdr[0] = 0; hdr[1] = 16
    // The size sits in the top 13 bits and the 3 index bits stay 0. A 300-byte frame gives 2400,
    // which is 0x0960.
    val len16 = (aac.size shl 3) and 0xFFFF
    // Example: 300 bytes shifted left 3 is 2400, so 0x09 and 0x60 are written here.
    hdr[2] = ((len16 shr 8) and 0xFF).toByte()
    hdr[3] = (len16 and 0xFF).toByte()
    aac.copyInto(hdr, 4)

    // Every client gets the same timestamp for this access unit. The RTP clock is the sample rate
    // advertised in the SDP.
    val ts = audioSamples
    // hdr is built once and shared. Each client gets its own packet carrying its own audio
    // sequence and SSRC.
    for (c in rtspClients) {
        // Clients with audioOk unset receive video only.
        if (!c.playRequested || !c.audioOk) {
            continue
        }
        val pkt = buildAudioRtpPacket(c, hdr, ts)
        if (c.transport == "tcp") {
            // The offer result is ignored. When the queue is full, audio is dropped silently
            // without touching needIdr or overflowStreak.
            c.queue.offer(OutPkt(pkt, c.aInterleaved))
        } else {
            // A failed UDP send loses only this packet. Unlike video, there is no keyframe-wait or
            // retry.
            try {
                val ra = c.aUdpRemote
                val sock = c.aUdpSocket
                if (ra != null && sock != null) {
                    sock.send(DatagramPacket(pkt, pkt.size, ra))
                    bytesSent.addAndGet(pkt.size.toLong())
                }
            } catch (e: Throwable) {
                // drop this audio packet
            }
        }
    }
}
