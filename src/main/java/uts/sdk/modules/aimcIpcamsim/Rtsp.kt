/*
 * Serves the encoded stream to RTSP clients over TCP. rtspAcceptLoop admits up to cfgMaxClients
 * connections and gives each RtspClient two threads. The reader thread parses requests and passes
 * them to rtspHandle. The writer thread drains the client's packet queue onto the socket. Replies
 * from rtspSend and packets from the writer share one output stream, so both hold the client's
 * ioLock while writing. SETUP records interleaved channels or UDP sockets per track, PLAY marks
 * the client as playing, and closeClient tears the client down once, whether the reader, the
 * writer or TEARDOWN calls it first.
 */
package uts.sdk.modules.aimcIpcamsim

import android.util.Base64
import io.dcloud.uts.indexOf
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import java.io.IOException
import java.io.InputStream
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Runs until the global running flag clears. Closing the server socket makes accept throw, and the
 * running check then ends the loop instead of retrying.
 */
fun rtspAcceptLoop() {
    // With no server socket there is nothing to accept, so the loop never starts.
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
                // The admitted client is registered before its threads start, so it counts against
                // cfgMaxClients from the next accept on.
                val c = RtspClient(sock)
                rtspClients.add(c)
                // The reader owns request parsing and the writer owns the queued RTP output. Both
                // end by calling closeClient.
                val rt = Thread { rtspReaderLoop(c) }
                val wt = Thread { rtspWriterLoop(c) }
                helperThreads.add(rt); helperThreads.add(wt)
                rt.start(); wt.start()
                // This skips the refusal block below, which runs only when the client limit was
                // reached.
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
            // At EOF a partial line is still returned. Only an EOF with no bytes read for this
            // line gives null.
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
    // Reached only when 2048 bytes arrived without an LF.
    return bytesToString(buf, n)
}

/** Blocking reader: parse requests until the client disconnects. */
fun rtspReaderLoop(c: RtspClient) {
    try {
        val ins = c.socket.getInputStream()
        while (c.running && running.get()) {
            // Once playing, interleaved frames ($, channel, 16-bit length: RTCP receiver reports)
            // are read and discarded; anything else starts a request (PAUSE, GET_PARAMETER, ...).
            var first = ""
            // While playing, one byte is read ahead to tell interleaved data from text. Any byte
            // other than '$' is the first character of a request line and is put back in front of
            // it.
            if (c.playing) {
                val b = ins.read()
                if (b < 0) {
                    break // client closed the connection
                }
                if (b == 0x24) {
                    ins.read()
                    // The channel byte is read and discarded. The next two bytes form a big-endian
                    // length: 0x00 0x3C skips 60 payload bytes.
                    ins.skipNBytes(((ins.read() shl 8) or ins.read()).toLong())
                    continue
                }
                first = b.toChar().toString()
            }
            var line = sockReadLine(ins)
            if (line == null) {
                break // socket closed by client
            }
            line = first + line
            if (line.length == 0) continue // stray CRLF
            // The line is split on single spaces, with the method first and the URL second.
            val parts = line.split(" ")
            if (parts.size < 2) continue // not a request line we understand, ignore
            val method = parts[0]
            val url = parts[1]
            // Defaults used when a header is absent: CSeq "0", and empty transport and
            // authorization strings.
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
            // rtspHandle runs on this reader thread, so the next request is not read until this
            // one has been answered.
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
        // Each header in headers must already end in CRLF, because it is appended verbatim. The
        // CRLF added below ends the header block.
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
        // closeClient returns at once if the client was already closed, so a failed write after
        // TEARDOWN is harmless.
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
    // The session name comes from cfgDeviceName. Video is track 0 with dynamic payload type 96 on
    // a 90 kHz clock.
    var s = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + cfgDeviceName + "\r\n"
    s = s + "c=IN IP4 0.0.0.0\r\n"
    s = s + "t=0 0\r\n"
    s = s + "m=video 0 RTP/AVP 96\r\n"
    s = s + "a=rtpmap:96 H264/90000\r\n"
    s = s + "a=fmtp:96 packetization-mode=1;profile-level-id=" + pl + fmtp + "\r\n"
    s = s + "a=control:trackID=0\r\n"
    // The audio section appears only while audioActive. This matches rtspHandle, which answers 404
    // to a SETUP of trackID=1 otherwise.
    if (audioActive) {
        val config = audioCsdHex()
        s = s + "m=audio 0 RTP/AVP 97\r\n"
        // The clock rate is cfgAudioSampleRate with one channel, and config is the hex string from
        // audioCsdHex.
        s = s + "a=rtpmap:97 mpeg4-generic/" + cfgAudioSampleRate + "/1\r\n"
        s = s + "a=fmtp:97 streamtype=5; profile-level-id=1; mode=AAC-hbr; config=" + config +
            "; sizelength=13; indexlength=3; indexdeltalength=3\r\n"
        s = s + "a=control:trackID=1\r\n"
    }
    return s
}

/** Port number following `key` in a Transport header (first of a "a-b" range), -1 when absent. */
fun parsePortIn(s: String, key: String): Int {
    // Only the first occurrence of key counts, and it is matched case-sensitively.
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

/**
 * Dispatches one parsed request by exact, case-sensitive method name and sends exactly one
 * response per request through rtspSend. TEARDOWN also closes the client after replying, and
 * unknown methods get 405.
 */
fun rtspHandle(c: RtspClient, method: String, url: String, transportH: String, authH: String) {
	// 鉴权检查（OPTIONS 放行）
	if (cfgAuthEnabled && method != "OPTIONS") {
		if (!checkBasicAuth(authH)) {
			rtspSend(c, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"AIMC-IPCam\"\r\n", "");
			return;
		}
	}
	if (method == "OPTIONS") {
		rtspSend(c, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER\r\n", "");
		return;
	}
	if (method == "DESCRIBE") {
		val sdp = buildSdp();
		// Content-Base ends in /live/, so the SDP's trackID=0 and trackID=1 controls resolve to
		// the same /live/trackID=N URLs that PLAY reports in RTP-Info.
		val headers = "Content-Type: application/sdp\r\nContent-Base: rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/\r\n";
		rtspSend(c, "200 OK", headers, sdp);
		return;
	}
	if (method == "SETUP") {
		// 判断是视频还是音频 trackID
		val isAudio = url.indexOf("trackID=1") >= 0 || url.toLowerCase().indexOf("/audio") >= 0;
		if (isAudio && !audioActive) {
			// 音频会话不可用：客户端不应该 SETUP 已禁用的 trackID=1，直接拒绝
			rtspSend(c, "404 Not Found", "", "");
			return;
		}
		val tlow = transportH.toLowerCase();
		// Any "tcp" in the Transport header selects interleaved mode. Otherwise a UDP client_port
		// is required.
		if (tlow.indexOf("tcp") >= 0) {
			val ile = parsePortIn(transportH, "interleaved=");
			if (isAudio) {
				// Without an interleaved= value, audio defaults to channels 2-3 and video to
				// channels 0-1, so the two tracks never share a channel.
				c.aInterleaved = if (ile >= 0) ile else 2;
				c.audioOk = true;
				// Every successful SETUP clears playRequested, so the client must send PLAY again
				// afterwards.
				c.playRequested = false;
				val t = "Transport: RTP/AVP/TCP;unicast;interleaved=" + c.aInterleaved.toString() + "-" + (c.aInterleaved + 1).toString() + ";ssrc=" + c.aSsrc + "\r\nSession: " + c.id + ";timeout=60\r\n";
				rtspSend(c, "200 OK", t, "");
			} else {
				c.transport = "tcp";
				c.interleaved = if (ile >= 0) ile else 0;
				c.playRequested = false;
				val t = "Transport: RTP/AVP/TCP;unicast;interleaved=" + c.interleaved.toString() + "-" + (c.interleaved + 1).toString() + ";ssrc=" + c.ssrc + "\r\nSession: " + c.id + ";timeout=60\r\n";
				rtspSend(c, "200 OK", t, "");
			}
			return;
		}
		// parsePortIn returns -1 for a missing or non-numeric port. That value, and 0, get a 461
		// reply.
		val cp = parsePortIn(transportH, "client_port=");
		if (cp <= 0) {
			rtspSend(c, "461 Unsupported Transport", "", "");
			return;
		}
		try {
			// A new unbound DatagramSocket takes an ephemeral local port. RTP goes to the TCP
			// peer's address at the client's port.
			val us = DatagramSocket();
			val remote = InetSocketAddress(c.socket.inetAddress, cp);
			c.transport = "udp";
			if (isAudio) {
				c.aUdpRemote = remote;
				c.aUdpSocket = us;
				c.audioOk = true;
			} else {
				c.udpRemote = remote;
				c.udpSocket = us;
			}
			c.playRequested = false;
			// Example reply for client_port=5000 and local port 40000: client_port=5000-5001 and
			// server_port=40000-40001, followed by the SSRC of the chosen track.
			val t = "Transport: RTP/AVP;unicast;client_port=" + cp.toString() + "-" + (cp + 1).toString() + ";server_port=" + us.localPort.toString() + "-" + (us.localPort + 1).toString() + ";ssrc=" + (if (isAudio) c.aSsrc else c.ssrc) + "\r\nSession: " + c.id + ";timeout=60\r\n";
			rtspSend(c, "200 OK", t, "");
		} catch (e: Throwable) {
			rtspSend(c, "461 Unsupported Transport", "", "");
		}
		return;
	}
	if (method == "PLAY") {
		// playing switches the reader to interleaved-aware parsing, and needIdr asks for a
		// keyframe. RTP-Info reports the current sequence numbers with rtptime 0, and the audio
		// entry appears only after a successful audio SETUP.
		c.playRequested = true;
		// PLAY 后下一帧请求关键帧
		c.playing = true;
		c.needIdr = true;
		var rtpInfo = "url=rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/trackID=0;seq=" + c.seq.toString() + ";rtptime=0";
		if (c.audioOk) rtpInfo = rtpInfo + ",url=rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/trackID=1;seq=" + c.aSeq.toString() + ";rtptime=0";
		val playHeaders = "Session: " + c.id + "\r\nRTP-Info: " + rtpInfo + "\r\n";
		rtspSend(c, "200 OK", playHeaders, "");
		return;
	}
	if (method == "PAUSE") {
		// PAUSE clears only playRequested. playing stays true, so the reader keeps skipping
		// interleaved frames.
		c.playRequested = false;
		rtspSend(c, "200 OK", "Session: " + c.id + "\r\n", "");
		return;
	}
	if (method == "TEARDOWN") {
		rtspSend(c, "200 OK", "Session: " + c.id + "\r\n", "");
		// The reply is written before closeClient closes the socket, so the client still receives
		// it.
		closeClient(c);
		return;
	}
	if (method == "GET_PARAMETER") {
		rtspSend(c, "200 OK", "", "");
		return;
	}
	rtspSend(c, "405 Method Not Allowed", "", "");
}

// ---------- RTP Writer ----------
fun rtspWriterLoop(c: RtspClient) {
	try {
		val os = c.socket.getOutputStream();
		// The 64 KiB buffer collects many small packets into fewer socket writes. It is flushed
		// once per drained batch.
		val bos = java.io.BufferedOutputStream(os, 64 * 1024);
		while (c.running && running.get()) {
			// 最多等待 200ms
			var opt = c.queue.poll(200, TimeUnit.MILLISECONDS);
			if (opt == null) continue;
			// 锁住 OutputStream，防止交错写入
			c.ioLock.lock();
			try {
				// 批量消耗：一次 poll 后继续 poll 全部积压帧
				while (opt != null) {
					val pkt = opt;
					if (pkt.raw) {
						bos.write(pkt.data);
						// Both the per-session count and the global bytesSent count the bytes
						// exactly as written.
						c.sessionBytes += pkt.data.size;
						bytesSent.addAndGet(pkt.data.size.toLong());
					} else {
						// $<channel><len_hi><len_lo>data
						val hdr = ByteArray(4);
						hdr[0] = 0x24.toByte();
						hdr[1] = pkt.chan.toByte();
						val len = pkt.data.size;
						// The length is a 16-bit big-endian value: 1400 bytes gives 0x05 0x78.
						hdr[2] = ((len shr 8) and 0xFF).toByte();
						hdr[3] = (len and 0xFF).toByte();
						bos.write(hdr);
						bos.write(pkt.data);
						c.sessionBytes += 4 + pkt.data.size;
						bytesSent.addAndGet((4 + pkt.data.size).toLong());
					}
					opt = c.queue.poll();
				}
				// One flush sends the whole batch while ioLock is still held, so no RTSP reply can
				// land inside it.
				bos.flush();
			} finally {
				c.ioLock.unlock();
			}
		}
	} catch (e: Throwable) {
		// ignore
	}
	// Reached when the loop ends or a write fails. It does nothing if the reader already closed
	// the client.
	closeClient(c);
}

/**
 * Made idempotent by c.running, since the reader, the writer and TEARDOWN may all call it. The
 * first call closes the TCP socket, which also ends a blocked read in the reader. It then closes
 * any UDP sockets and removes the client from rtspClients.
 */
fun closeClient(c: RtspClient) {
	if (!c.running) return;
	c.running = false;
	try {
		c.socket.close();
	} catch (e: Throwable) {}
	if (c.udpSocket != null) {
		try { c.udpSocket!!.close(); } catch (e: Throwable) {}
	}
	if (c.aUdpSocket != null) {
		try { c.aUdpSocket!!.close(); } catch (e: Throwable) {}
	}
	rtspClients.remove(c);
}

// ---------- Basic 鉴权（RTSP）----------
fun checkBasicAuth(authH: String): Boolean {
	if (authH.length == 0) return false;
	// "basic" is found case-insensitively anywhere in the header. The credentials are the text
	// after those five letters, trimmed.
	var idx = authH.toLowerCase().indexOf("basic");
	if (idx < 0) return false;
	val b64 = authH.substring(idx + 5).trim();
	try {
		val ab64 = Base64.decode(b64, Base64.DEFAULT);
		val plain = bytesToString(ab64, ab64.size);
		val expected = cfgAuthUser + ":" + cfgAuthPass;
		// The decoded text must equal cfgAuthUser, a colon and cfgAuthPass exactly. A decoding
		// error from bad Base64 is caught and gives false.
		return plain == expected;
	} catch (e: Throwable) {
		return false;
	}
}
