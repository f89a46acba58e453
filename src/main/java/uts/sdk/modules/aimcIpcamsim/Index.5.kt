package uts.sdk.modules.aimcIpcamsim

import android.media.MediaCodec
import android.os.Bundle
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

private var audioActive: Boolean = false
private var audioSamples: Long = 0L
private var codec: MediaCodec? = null
private var ppsBare: ByteArray? = null
private var rtspServer: ServerSocket? = null
private var spsBare: ByteArray? = null
private var running = AtomicBoolean(false)
private var cfgMaxClients = 4
private var cfgDeviceName = "AIMC-IPCam"
private var cfgAudioSampleRate = 44100
private var helperThreads = ArrayList<Thread>()
private var rtspClients = CopyOnWriteArrayList<RtspClient>()

/// Live stats.
private var bytesSent: AtomicLong = AtomicLong(0)
private var framesSent: AtomicLong = AtomicLong(0)
private var framesDropped: AtomicLong = AtomicLong(0) // frames dropped for a client (queue full or send error)

/**
 * Split one encoded H.264 frame into RTP packets and send them to every
 * client that has requested PLAY.
 */
fun fanoutEncoded(data: ByteArray, pts: Long) {
    val nalus = splitNalus(data, data.size)
    if (nalus.size == 0) {
        return
    }
    // The NAL type is the low 5 bits of the first byte, and 5 is an IDR slice. Only the first NAL
    // of the frame is checked.
    val isIdr = (nalus[0][0].toInt() and 0x1f) == 5
    // RTP video clock is 90 kHz; pts is in microseconds.
    val ts90 = (pts * 9) / 100
    val pkts = packetizeFrame(nalus, isIdr)
    if (pkts.size == 0) {
        return
    }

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
        if (c.transport != "tcp") {
            // ── UDP: per-packet datagrams ──────────────────────────
            // Each RTP packet goes out as its own datagram (no $-interleave framing).
            val out = ArrayList<ByteArray>(pkts.size)
            for (i in 0 until pkts.size) {
                val p = pkts[i]
                out.add(buildRtpPacket(c, p.data, ts90, p.marker))
            }
            var ok = true
            for (i in 0 until out.size) {
                try {
                    val ra = c.udpRemote
                    val sock = c.udpSocket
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
        if (accepted) {
            c.needIdr = false
            c.overflowStreak = 0
        } else {
            // Frame dropped: wait for the next keyframe so the client never gets
            // a broken H.264 stream; close it after 30 overflows in a row.
            framesDropped.incrementAndGet()
            c.needIdr = true
            c.overflowStreak = c.overflowStreak + 1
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
    val total = 12 + payload.size
    val buf = ByteArray(total)
    buf[0] = 0x80.toByte() // V=2 P=0 X=0 CC=0
    buf[1] = (if (marker) 0xE0 else 0x60).toByte() // PT=96 + M
    val seq = c.seq; c.seq = (c.seq + 1) and 0xFFFF
    buf[2] = ((seq shr 8) and 0xFF).toByte()
    buf[3] = (seq and 0xFF).toByte()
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
    hdr[2] = ((len16 shr 8) and 0xFF).toByte()
    hdr[3] = (len16 and 0xFF).toByte()
    aac.copyInto(hdr, 4)

    // Every client gets the same timestamp for this access unit. The RTP clock is the sample rate
    // advertised in the SDP.
    val ts = audioSamples
    for (c in rtspClients) {
        if (!c.playRequested || !c.audioOk) {
            continue
        }
        val pkt = buildAudioRtpPacket(c, hdr, ts)
        if (c.transport == "tcp") {
            // The offer result is ignored. When the queue is full, audio is dropped silently
            // without touching needIdr or overflowStreak.
            c.queue.offer(OutPkt(pkt, c.aInterleaved))
        } else {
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

fun rtspAcceptLoop() {
    val srv = rtspServer ?: return
    while (running.get()) {
        val sock: Socket
        try {
            sock = srv.accept()
            // Dead-peer guard: a blocking read with no traffic for 120 s
            // throws instead of hanging forever.
            sock.setSoTimeout(120000)
            sock.setTcpNoDelay(true)
            // Refused sockets fall through to the 453 reply below.
            if (rtspClients.size < cfgMaxClients) {
                val c = RtspClient(sock)
                rtspClients.add(c)
                val rt = Thread { rtspReaderLoop(c) }
                val wt = Thread { rtspWriterLoop(c) }
                helperThreads.add(rt); helperThreads.add(wt)
                rt.start(); wt.start()
                continue
            }
        } catch (e: Throwable) {
            if (!running.get()) {
                return // server socket closed
            }
            // The pause keeps repeated accept errors from spinning the loop.
            try { Thread.sleep(50) } catch (e2: Throwable) { }
            continue
        }
        // Too many clients: refuse this one.
        try {
            val o = sock.getOutputStream()
            // CSeq is 0 because no request has been read from this socket yet.
            val msg = "RTSP/1.0 453 Not Enough Bandwidth\r\nCSeq: 0\r\n\r\n"
            o.write(msg.toByteArray(Charsets.UTF_8))
            sock.close()
        } catch (e: Throwable) { }
    }
}

/**
 * Blocking read of one line (at most 2048 bytes; CR is dropped, LF ends
 * the line) from the socket stream. null on EOF before any byte.
 */
@Throws(IOException::class)
fun sockReadLine(ins: InputStream): String? {
    val buf = ByteArray(2048)
    var n = 0
    // A line longer than 2048 bytes is returned cut off, and the remainder is read as the next
    // line.
    while (n < 2048) {
        val bRead = ins.read()
        if (bRead < 0) {
            return if (n == 0) null else bytesToString(buf, n)
        }
        if (bRead == 10) {
            return bytesToString(buf, n)
        }
        // A CR is dropped anywhere in the line, not only before LF.
        if (bRead != 13) {
            buf[n] = bRead.toByte()
            n++
        }
    }
    return bytesToString(buf, n)
}

/** Blocking reader: parse requests until the client disconnects. */
fun rtspReaderLoop(c: RtspClient) {
    try {
        val ins = c.socket.getInputStream()
        while (c.running && running.get()) {
            // Once playing, no further requests are parsed; incoming bytes
            // (RTCP receiver reports, keepalives) are read and discarded.
            if (c.playing) {
                val buf = ByteArray(4096)
                if (ins.read(buf) < 0) {
                    break // client closed the connection
                }
                continue
            }
            var line = sockReadLine(ins)
            if (line == null) {
                break // socket closed by client
            }
            if (line.length == 0) continue // stray CRLF
            // The line is split on single spaces, with the method first and the URL second.
            val parts = line.split(" ")
            if (parts.size < 2) continue // not a request line we understand, ignore
            val method = parts[0]
            val url = parts[1]
            var cseq = "0"; var transport = ""; var auth = ""
            while (true) {
                line = sockReadLine(ins)
                if (line == null || line.length == 0) {
                    break // end of this request's headers
                }
                val lower = line.lowercase()
                // Header names are matched case-insensitively at the start of the line. Each
                // substring offset equals the key length, colon included.
                if (lower.indexOf("cseq:") == 0) {
                    cseq = line.substring(5).trim()
                } else if (lower.indexOf("transport:") == 0) {
                    transport = line.substring(10).trim()
                } else if (lower.indexOf("session:") == 0) {
                    // The Session value is read and discarded.
                    line.substring(8).trim()
                } else if (lower.indexOf("authorization:") == 0) {
                    auth = line.substring(14).trim()
                }
            }
            // This is stored before handling so that rtspSend echoes this request's CSeq.
            c.lastCseq = cseq
            rtspHandle(c, method, url, transport, auth)
        }
    } catch (e: Throwable) {
        // socket error / disconnect
    }
    // This runs on every exit, including disconnects and read timeouts.
    closeClient(c)
}

/**
 * Write one RTSP response (status line, CSeq, headers, optional body)
 * to the socket under the client's I/O lock; closes the client on failure.
 */
fun rtspSend(
    c: RtspClient,
    code: String,
    headers: String,
    body: String
) {
    try {
        var out = "RTSP/1.0 " + code + "\r\nCSeq: " + c.lastCseq + "\r\n" + headers
        if (body.length > 0) {
            // Content-Length counts UTF-8 bytes, not characters. For example, "é" counts as 2.
            out = out + "Content-Length: " + body.toByteArray(Charsets.UTF_8).size.toString() + "\r\n"
        }
        out = out + "\r\n"
        // Holding ioLock keeps this response from interleaving with other writes made under the
        // same lock.
        c.ioLock.lock()
        try {
            val o = c.socket.getOutputStream()
            o.write(out.toByteArray(Charsets.UTF_8))
            if (body.length > 0) {
                o.write(body.toByteArray(Charsets.UTF_8))
            }
            o.flush()
        } finally {
            c.ioLock.unlock()
        }
    } catch (e: Throwable) {
        closeClient(c)
    }
}

/** SDP built from the cached SPS/PPS (falls back to a default profile-level-id). */
fun buildSdp(): String {
    var fmtp = ""
    val sps = spsBare
    val pps = ppsBare
    if (sps != null && pps != null) {
        // sprop-parameter-sets is sent only when both SPS and PPS are cached.
        fmtp = ";sprop-parameter-sets=" + b64Of(sps) + "," + b64Of(pps)
    }
    var pl = "42e01f"
    // Bytes 1 to 3 after the NAL header become six hex digits. For example, 0x42 0xE0 0x1F gives
    // the default.
    if (sps != null && sps.size >= 4) {
        pl = hex2(sps[1].toInt() and 0xFF) + hex2(sps[2].toInt() and 0xFF) +
            hex2(sps[3].toInt() and 0xFF)
    }
    var s = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + cfgDeviceName + "\r\n"
    s = s + "c=IN IP4 0.0.0.0\r\n"
    s = s + "t=0 0\r\n"
    s = s + "m=video 0 RTP/AVP 96\r\n"
    s = s + "a=rtpmap:96 H264/90000\r\n"
    s = s + "a=fmtp:96 packetization-mode=1;profile-level-id=" + pl + fmtp + "\r\n"
    s = s + "a=control:trackID=0\r\n"
    if (audioActive) {
        val config = audioCsdHex()
        s = s + "m=audio 0 RTP/AVP 97\r\n"
        s = s + "a=rtpmap:97 mpeg4-generic/" + cfgAudioSampleRate + "/1\r\n"
        s = s + "a=fmtp:97 streamtype=5; profile-level-id=1; mode=AAC-hbr; config=" + config +
            "; sizelength=13; indexlength=3; indexdeltalength=3\r\n"
        s = s + "a=control:trackID=1\r\n"
    }
    return s
}

/** Port number following `key` in a Transport header (first of a "a-b" range), -1 when absent. */
fun parsePortIn(s: String, key: String): Int {
    val i = s.indexOf(key)
    if (i < 0) {
        return -1
    }
    val rest = s.substring(i + key.length)
    val n = rest.length
    // The token ends at the next ';' or at the end of the string.
    var j = rest.indexOf(";")
    if (j < 0) j = n
    val tok = rest.substring(0, j).trim()
    val d = tok.indexOf("-")
    // Using d > 0 means a leading '-' does not split the token. For "client_port=5000-5001" this
    // returns 5000, and a non-number returns -1.
    return strToInt(if (d > 0) tok.substring(0, d).trim() else tok, -1)
}
