package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.toLowerCase
import java.io.ByteArrayOutputStream
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

private var cfgFps: Int = 25 // 模拟帧率
private var cfgRtspPort: Int = 8554 // RTSP 监听端口
private var cfgAuthUser: String = "admin" // RTSP Basic 用户名
private var cfgAuthPass: String = "" // RTSP Basic 密码
private var cfgAuthEnabled: Boolean = false // 是否启用 RTSP Basic 鉴权

private var audioActive: Boolean = false
private var running = AtomicBoolean(false)
private var onvifServer: ServerSocket? = null
private var helperThreads = ArrayList<Thread>()

private var lastJpeg: ByteArray? = null
private var lastJpegAtMs: Long = 0
private val imgLock = ReentrantLock()

private var exitIp: String = ""
private val bytesSent = AtomicLong(0)

private val rtspClients = CopyOnWriteArrayList<RtspClient>()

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
		if (tlow.indexOf("tcp") >= 0) {
			val ile = parsePortIn(transportH, "interleaved=");
			if (isAudio) {
				c.aInterleaved = if (ile >= 0) ile else 2;
				c.audioOk = true;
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
		val cp = parsePortIn(transportH, "client_port=");
		if (cp <= 0) {
			rtspSend(c, "461 Unsupported Transport", "", "");
			return;
		}
		try {
			val us = DatagramSocket();
			val remote = InetSocketAddress(c.socket!!.inetAddress, cp);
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
			val t = "Transport: RTP/AVP;unicast;client_port=" + cp.toString() + "-" + (cp + 1).toString() + ";server_port=" + us.localPort.toString() + "-" + (us.localPort + 1).toString() + ";ssrc=" + (if (isAudio) c.aSsrc else c.ssrc) + "\r\nSession: " + c.id + ";timeout=60\r\n";
			rtspSend(c, "200 OK", t, "");
		} catch (e: Throwable) {
			rtspSend(c, "461 Unsupported Transport", "", "");
		}
		return;
	}
	if (method == "PLAY") {
		c.playRequested = true;
		// PLAY 后下一帧请求关键帧
		c.playing = true;
		c.needIdr = true;
		var rtpInfo = "url=rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/trackID=0;seq=" + c.seq.toString() + ";rtptime=0";
		if (c.audioOk) rtpInfo = rtpInfo + ",url=rtsp://" + exitIp + ":" + cfgRtspPort.toString() + "/live/trackID=1;seq=" + c.aSeq.toString() + ";rtptime=0";
		val midTail = "Session: " + c.id + "\r\nRTP-Info: " + rtpInfo + "\r\n";
		rtspSend(c, "200 OK", midTail, "");
		return;
	}
	if (method == "PAUSE") {
		c.playRequested = false;
		rtspSend(c, "200 OK", "Session: " + c.id + "\r\n", "");
		return;
	}
	if (method == "TEARDOWN") {
		rtspSend(c, "200 OK", "Session: " + c.id + "\r\n", "");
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
		val os = c.socket!!.getOutputStream();
		val bos = java.io.BufferedOutputStream(os, 64 * 1024);
		while (c.running && running.get()) {
			// 最多等待 200ms
			var opt = c.queue!!.poll(200, TimeUnit.MILLISECONDS);
			if (opt == null) continue;
			// 锁住 OutputStream，防止交错写入
			c.ioLock.lock();
			try {
				// 批量消耗：一次 poll 后继续 poll 全部积压帧
				while (opt != null) {
					val pkt = opt;
					if (pkt.raw) {
						bos.write(pkt.data!!);
						c.sessionBytes += pkt.data!!.size;
						bytesSent.addAndGet(pkt.data!!.size.toLong());
					} else {
						// $<channel><len_hi><len_lo>data
						val hdr = ByteArray(4);
						hdr[0] = 0x24.toByte();
						hdr[1] = pkt.chan.toByte();
						val len = pkt.data!!.size;
						hdr[2] = ((len shr 8) and 0xFF).toByte();
						hdr[3] = (len and 0xFF).toByte();
						bos.write(hdr);
						bos.write(pkt.data!!);
						c.sessionBytes += 4 + pkt.data!!.size;
						bytesSent.addAndGet((4 + pkt.data!!.size).toLong());
					}
					opt = c.queue!!.poll();
				}
				bos.flush();
			} finally {
				c.ioLock.unlock();
			}
		}
	} catch (e: Throwable) {
		// ignore
	}
	closeClient(c);
}

fun closeClient(c: RtspClient) {
	if (!c.running) return;
	c.running = false;
	try {
		c.socket!!.close();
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
	var idx = authH.toLowerCase().indexOf("basic");
	if (idx < 0) return false;
	val b64 = authH.substring(idx + 5).trim();
	try {
		val ab64 = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
		val plain = bytesToString(ab64, ab64.size);
		val expected = cfgAuthUser + ":" + cfgAuthPass;
		return plain == expected;
	} catch (e: Throwable) {
		return false;
	}
}

// ============================================================
// ONVIF 最小实现
// ============================================================

fun onvifAcceptLoop() {
	val server = onvifServer;
	if (server == null) return;
	while (running.get()) {
		try {
			val sock = server.accept();
			sock.soTimeout = 700;
			sock.tcpNoDelay = true;
			val t = Thread { onvifConn(sock) };
			helperThreads.add(t);
			t.start();
		} catch (e: Throwable) {
			if (!running.get()) return;
			try { Thread.sleep(50); } catch (e2: Throwable) {}
		}
	}
}

fun readUntilIdle(ins: java.io.InputStream): ByteArray {
	val baos = ByteArrayOutputStream();
	val buf = ByteArray(8192);
	try {
		while (true) {
			val n = ins.read(buf);
			if (n < 0) break;
			baos.write(buf, 0, n);
		}
	} catch (e: java.net.SocketTimeoutException) {
		// idle timeout — 视为请求读完
	} catch (e: Throwable) {}
	return baos.toByteArray();
}

fun onvifConn(sock: Socket) {
	try {
		var raw = readUntilIdle(sock.getInputStream());
		if (raw.size == 0) { sock.close(); return; }
		var reqStr = bytesToString(raw, raw.size);
		// 切分 head/body（用 \r\n\r\n 或 \n\n）
		var hdrEnd = reqStr.indexOf("\r\n\r\n");
		var head: String
		var body: String = "";
		if (hdrEnd >= 0) {
			head = reqStr.substring(0, hdrEnd);
			body = reqStr.substring(hdrEnd + 4);
		} else {
			hdrEnd = reqStr.indexOf("\n\n");
			if (hdrEnd >= 0) {
				head = reqStr.substring(0, hdrEnd);
				body = reqStr.substring(hdrEnd + 2);
			} else {
				head = reqStr;
			}
		}
		var hLow = head.toLowerCase();
		var isSnap = hLow.indexOf(" onvif-snapshot") >= 0 || hLow.indexOf("get /onvif-snapshot") == 0;
		if (isSnap) {
			serveSnapshot(sock);
			return;
		}
		var isMjpeg = hLow.indexOf("get /mjpeg") == 0 || hLow.indexOf(" /mjpeg") >= 0;
		if (isMjpeg) {
			serveMjpeg(sock);
			return;
		}
		// WS-Security 简要校验（仅当 AuthEnabled 时）
		if (cfgAuthEnabled && body.length > 0) {
			if (!checkWsAuth(body)) {
				val fault = onvifFault("Sender", "NotAuthorized", "客户端鉴权失败");
				onvifReply(sock, fault);
				sock.close();
				return;
			}
		}
		val action = onvifDispatch(body);
		onvifReply(sock, action);
		sock.close();
	} catch (e: Throwable) {
		try { sock.close(); } catch (e2: Throwable) {}
	}
}

fun serveSnapshot(sock: Socket) {
	try {
		val data: ByteArray? = imgLock.withLock { lastJpeg };
		if (data == null) {
			val h = "HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
			sock.getOutputStream().write(h.toByteArray());
		} else {
			val h = "HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + data.size.toString() + "\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n";
			sock.getOutputStream().write(h.toByteArray());
			sock.getOutputStream().write(data);
		}
		sock.getOutputStream().flush();
	} catch (e: Throwable) {}
	try { sock.close(); } catch (e: Throwable) {}
}

private val MJPEG_BOUNDARY: String = "aimcframe";

fun serveMjpeg(sock: Socket) {
	try {
		sock.tcpNoDelay = true;
		val os = sock.getOutputStream();
		// HTTP/1.0 + multipart/x-mixed-replace（MJPEG over HTTP）
		val head = "HTTP/1.0 200 OK\r\n" +
			"Content-Type: multipart/x-mixed-replace; boundary=" + MJPEG_BOUNDARY + "\r\n" +
			"Cache-Control: no-store\r\n" +
			"Connection: close\r\n\r\n";
		os.write(head.toByteArray());
		os.flush();
		var lastSentAt: Long = -1;
		var idleCount = 0;
		while (running.get()) {
			var snap: ByteArray? = null;
			var snapAt: Long = 0;
			imgLock.withLock {
				if (lastJpegAtMs != lastSentAt && lastJpeg != null) {
					snap = lastJpeg;
					snapAt = lastJpegAtMs;
				}
			}
			if (snap != null) {
				val part = "--" + MJPEG_BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + snap!!.size.toString() + "\r\n\r\n";
				os.write(part.toByteArray());
				os.write(snap!!);
				os.write("\r\n".toByteArray());
				os.flush();
				lastSentAt = snapAt;
				idleCount = 0;
			} else {
				idleCount++;
				if (idleCount > 120) break; // 连续 120 轮无新帧 → 退出
			}
			// 按 fps 节奏
			val sleepMs: Double = 1000.0 / cfgFps.toDouble();
			Thread.sleep(sleepMs.toLong());
		}
	} catch (e: Throwable) {}
	try { sock.close(); } catch (e: Throwable) {}
}

fun onvifReply(sock: Socket, body: String) {
	try {
		val bodyBytes = body.toByteArray();
		val http = "HTTP/1.1 200 OK\r\nContent-Type: application/soap+xml; charset=utf-8\r\nContent-Length: " +
			bodyBytes.size.toString() + "\r\nConnection: close\r\n\r\n";
		sock.getOutputStream().write(http.toByteArray());
		sock.getOutputStream().write(bodyBytes);
		sock.getOutputStream().flush();
	} catch (e: Throwable) {}
}

fun soapWrap(payload: String): String {
	return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
		"xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">" +
		"<s:Header><a:Action>http://www.w3.org/2005/08/addressing/fake</a:Action></s:Header>" +
		"<s:Body>" + payload + "</s:Body></s:Envelope>";
}

fun onvifFault(code: String, sub: String, text: String): String {
	var p = "<s:Fault><s:Code><s:Value>s:" + code + "</s:Value></s:Code>" +
		"<s:Reason><s:Text xml:lang=\"en\">" + sub + "</s:Text></s:Reason>" +
		"<s:Detail><Text>" + text + "</Text></s:Detail></s:Fault>";
	return soapWrap(p);
}
