/*
 * Serves a minimal ONVIF device over plain HTTP on cfgOnvifPort. onvifAcceptLoop starts one
 * onvifConn thread per socket. onvifConn reads until the client goes idle, splits head from body,
 * and sends snapshot and MJPEG GET requests to serveSnapshot or serveMjpeg. Other requests get an
 * optional WS-Security check, and onvifReply then sends back the envelope that onvifDispatch
 * builds. onvifDispatch picks an operation by substring in a fixed order and fills soapWrap
 * envelopes from cfg values, exitIp, exitIfName, audioActive and deviceUuid. JPEG frames are read
 * under imgLock. Every connection closes after one reply, except MJPEG, which streams until
 * stopped or idle.
 */
package uts.sdk.modules.aimcIpcamsim

import android.util.Base64
import io.dcloud.uts.UTSArray
import io.dcloud.uts.indexOf
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Socket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.concurrent.withLock
import kotlin.text.Charsets

// ============================================================
// ONVIF 最小实现
// ============================================================

fun onvifAcceptLoop() {
	// The server is read once. stopInternal closing it makes accept throw, which ends the loop.
	val server = onvifServer;
	if (server == null) return;
	while (running.get()) {
		try {
			val sock = server.accept();
			// The 700 ms read timeout is how readUntilIdle decides a request has ended.
			sock.soTimeout = 700;
			sock.tcpNoDelay = true;
			val t = Thread { onvifConn(sock) };
			helperThreads.add(t);
			t.start();
		} catch (e: Throwable) {
			if (!running.get()) return;
			// After a failed accept while still running, a 50 ms pause keeps a persistent error
			// from spinning.
			try { Thread.sleep(50); } catch (e2: Throwable) {}
		}
	}
}

/**
 * Content-Length is not parsed. Reading stops at end of stream or at the socket timeout, and other
 * errors return what was read so far. A client that sends its request and then waits is answered
 * about 700 ms later.
 */
fun readUntilIdle(ins: InputStream): ByteArray {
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
		// An empty read closes the socket with no reply.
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
		// Only the head is lower-cased for matching. The body keeps its case because onvifDispatch
		// matches mixed-case operation names.
		var hLow = head.toLowerCase();
		// Snapshot and MJPEG paths are checked before the auth step, so they are served without
		// credentials.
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
				// The fault goes out through onvifReply, so it too carries HTTP 200.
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
		// Only the reference is taken under the lock. The array is written after the lock is
		// released.
		val data: ByteArray? = imgLock.withLock { lastJpeg };
		if (data == null) {
			// 503 is returned until a first JPEG exists.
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
		// Frames are identified by lastJpegAtMs. Starting at -1 sends the first available frame,
		// and an unchanged timestamp never sends the same frame twice.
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
				// At 25 fps each round sleeps 40 ms, so about 4.8 s without a new frame ends the
				// stream.
				if (idleCount > 120) break; // 连续 120 轮无新帧 → 退出
			}
			// 按 fps 节奏
			val sleepMs: Double = 1000.0 / cfgFps.toDouble();
			Thread.sleep(sleepMs.toLong());
		}
	} catch (e: Throwable) {}
	// A failed write, for example after the client disconnects, leaves the loop through the catch,
	// and the socket is closed here.
	try { sock.close(); } catch (e: Throwable) {}
}

fun onvifReply(sock: Socket, body: String) {
	try {
		// Content-Length counts UTF-8 bytes, not characters. This matters because fault texts
		// contain multi-byte characters.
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

/**
 * The code goes into Value with an "s:" prefix, sub into the Reason text, and text into Detail.
 */
fun onvifFault(code: String, sub: String, text: String): String {
	var p = "<s:Fault><s:Code><s:Value>s:" + code + "</s:Value></s:Code>" +
		"<s:Reason><s:Text xml:lang=\"en\">" + sub + "</s:Text></s:Reason>" +
		"<s:Detail><Text>" + text + "</Text></s:Detail></s:Fault>";
	return soapWrap(p);
}

// ONVIF 设备服务模拟器（服务端）


fun xaddrOnvif(): String {
  // Device, media, capabilities and services responses all advertise this one endpoint.
  return "http://$exitIp:$cfgOnvifPort/onvif/device_service"
}

/**
 * The snapshot URL shares the ONVIF HTTP port.
 */
fun xaddrSnapshot(): String {
  return "http://$exitIp:$cfgOnvifPort/onvif-snapshot"
}

/**
 * The path is the one onvifConn matches for MJPEG. It shares the ONVIF port.
 */
fun xaddrMjpeg(): String {
  return "http://$exitIp:$cfgOnvifPort/mjpeg"
}

/**
 * 当前 UTC 时间拆分为 [yyyy, MM, dd, HH, mm, ss]，供 GetSystemDateAndTime 使用；
 * 出错时返回 1970-01-01 00:00:00。
 */
fun utcParts(): UTSArray<String> {
  val out = UTSArray<String>()
  try {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    // Without this, the formatter would use the JVM default zone and the response would no longer
    // be UTC.
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    // The current moment is formatted in UTC, giving the fixed-width layout that the offsets below
    // depend on.
    val stamp = fmt.format(Date())
    // Offsets follow "yyyy-MM-ddTHH:mm:ss" and skip the separators at positions 4, 7, 10, 13 and
    // 16, so every part keeps its leading zero.
    out.push(stamp.substring(0, 4))
    out.push(stamp.substring(5, 7))
    out.push(stamp.substring(8, 10))
    out.push(stamp.substring(11, 13))
    out.push(stamp.substring(14, 16))
    out.push(stamp.substring(17, 19))
    return out
  }
  catch (e: Throwable) {
    // Any failure yields the epoch in the same six-part, zero-padded shape, so callers can always
    // read indexes 0 through 5.
    val fallback = UTSArray<String>()
    fallback.push("1970")
    fallback.push("01")
    fallback.push("01")
    fallback.push("00")
    fallback.push("00")
    fallback.push("00")
    return fallback
  }
}

/**
 * 视频编码器配置（单 profile）
 */
fun videoEncConfigXml(token: String): String {
  // Width and height come from the same cfg values used in GetProfiles, so the encoder resolution
  // and the source Bounds always agree.
  val w = "${cfgWidth}"
  val h = "${cfgHeight}"
  val br = "${cfgBitrate}"
  val fps = "${cfgFps}"
  // The GOP length is two seconds of frames, for example 25 fps gives 50.
  val gov = "${(cfgFps * 2).toString(10)}"
  var out = "<tt:VideoEncoderConfiguration token=\"${token}\">"
  out = "${out}<tt:Name>VideoEncoder_1</tt:Name><tt:UseCount>1</tt:UseCount>"
  out = "${out}<tt:Encoding>H264</tt:Encoding>"
  out = "${out}<tt:Resolution><tt:Width>${w}</tt:Width><tt:Height>${h}</tt:Height></tt:Resolution>"
  // The fixed quality 4 lies within the 1 to 10 QualityRange that the options reply advertises.
  out = "${out}<tt:Quality>4</tt:Quality>"
  out = "${out}<tt:RateControl><tt:FrameRateLimit>${fps}</tt:FrameRateLimit>"
  out = "${out}<tt:EncodingInterval>1</tt:EncodingInterval>"
  out = "${out}<tt:BitrateLimit>${br}</tt:BitrateLimit></tt:RateControl>"
  out = "${out}<tt:H264><tt:GovLength>${gov}</tt:GovLength>"
  out = "${out}<tt:H264Profile>Baseline</tt:H264Profile></tt:H264>"
  // Multicast is zeroed and not auto-started, matching RTPMulticast false in GetCapabilities.
  out = "${out}<tt:Multicast><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address>"
  out = "${out}<tt:Port>0</tt:Port><tt:TTL>0</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast>"
  out = "${out}<tt:SessionTimeout>PT60S</tt:SessionTimeout>"
  out = "${out}</tt:VideoEncoderConfiguration>"
  return out
}

/**
 * 音频编码器配置 AudioEncoder_1（仅 audioActive=true 时使用）
 */
fun audioEncConfigXml(token: String): String {
  // Bitrate and sample rate come from the same cfg values the audio encoder is configured with.
  // The token matches the one GetProfiles uses.
  var out = "<tt:AudioEncoderConfiguration token=\"${token}\">"
  out = "${out}<tt:Name>AudioEncoder_1</tt:Name><tt:UseCount>1</tt:UseCount>"
  out = "${out}<tt:Encoding>AAC</tt:Encoding>"
  out = "${out}<tt:Bitrate>${cfgAudioBitrate}</tt:Bitrate>"
  out = "${out}<tt:SampleRate>${cfgAudioSampleRate}</tt:SampleRate>"
  out = "${out}<tt:Multicast><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address>"
  out = "${out}<tt:Port>0</tt:Port><tt:TTL>1</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast>"
  out = "${out}<tt:SessionTimeout>PT60S</tt:SessionTimeout>"
  out = "${out}</tt:AudioEncoderConfiguration>"
  return out
}

/**
 * 音频源配置 AudioSource（仅 audioActive=true 时使用）
 */
fun audioSrcConfigXml(token: String): String {
  var out = "<tt:AudioSourceConfiguration token=\"${token}\">"
  out = "${out}<tt:Name>AudioSource</tt:Name><tt:UseCount>1</tt:UseCount>"
  out = "${out}<tt:SourceToken>AudioSource_1</tt:SourceToken>"
  out = "${out}</tt:AudioSourceConfiguration>"
  return out
}

/**
 * ONVIF SOAP 请求分发：按 XML 里出现的操作关键字回信。
 */
fun onvifDispatch(body: String): String {
  // 按子串匹配，较长的操作名须排在以其为前缀的较短操作名之前
  if (body.indexOf("GetVideoEncoderConfigurationOptions") >= 0) {
    // For example, a GetVideoEncoderConfigurationOptions body also contains
    // "GetVideoEncoderConfiguration", so it is tested first and gets the options reply.
    var opts = "<tt:Options>"
    // This fixed list does not follow cfgWidth and cfgHeight.
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>640</tt:Items><tt:Items>360</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>1280</tt:Items><tt:Items>720</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>1920</tt:Items><tt:Items>1080</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:ResolutionsAvailable><tt:Items>2560</tt:Items><tt:Items>1440</tt:Items></tt:ResolutionsAvailable>"
    opts = opts + "<tt:QualityRange><tt:Min>1</tt:Min><tt:Max>10</tt:Max></tt:QualityRange>"
    opts = opts + "</tt:Options>"
    return soapWrap("<trt:GetVideoEncoderConfigurationOptionsResponse>${opts}</trt:GetVideoEncoderConfigurationOptionsResponse>")
  }
  if (body.indexOf("GetVideoEncoderConfigurations") >= 0) {
    var va = "<trt:GetVideoEncoderConfigurationsResponse>"
    va = "${va}<trt:Configurations>${videoEncConfigXml("VideoEncoder_1")}</trt:Configurations>"
    va = "${va}</trt:GetVideoEncoderConfigurationsResponse>"
    return soapWrap(va)
  }
  // Plural requests never reach here because the branch above catches them first.
  if (body.indexOf("GetVideoEncoderConfiguration") >= 0) {
    var ve = "<trt:GetVideoEncoderConfigurationResponse>"
    ve = "${ve}<trt:Configuration>${videoEncConfigXml("VideoEncoder_1")}</trt:Configuration>"
    ve = "${ve}</trt:GetVideoEncoderConfigurationResponse>"
    return soapWrap(ve)
  }

  // With audio off, single-item audio requests answer with a fault, while the list requests return
  // an empty list.
  if (body.indexOf("GetAudioEncoderConfigurationOptions") >= 0) {
    if (!audioActive) {
      return onvifFault("Sender", "ter:ActionNotSupported", "音频未启用")
    }
    var ao = "<trt:GetAudioEncoderConfigurationOptionsResponse>"
    ao = "${ao}<trt:Options>"
    // These ranges and rates are fixed and do not follow cfgAudioBitrate or cfgAudioSampleRate.
    ao = "${ao}<tt:BitrateRange><tt:Min>16000</tt:Min><tt:Max>192000</tt:Max></tt:BitrateRange>"
    ao = "${ao}<tt:SampleRatesAvailable>8000</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>11025</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>16000</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>22050</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>32000</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>44100</tt:SampleRatesAvailable>"
    ao = "${ao}<tt:SampleRatesAvailable>48000</tt:SampleRatesAvailable>"
    ao = "${ao}</trt:Options></trt:GetAudioEncoderConfigurationOptionsResponse>"
    return soapWrap(ao)
  }
  if (body.indexOf("GetAudioEncoderConfigurations") >= 0) {
    if (!audioActive) {
      // An empty list, not a fault, when audio is off.
      return soapWrap("<trt:GetAudioEncoderConfigurationsResponse></trt:GetAudioEncoderConfigurationsResponse>")
    }
    var aec = "<trt:GetAudioEncoderConfigurationsResponse>"
    aec = "${aec}<trt:Configurations>${audioEncConfigXml("AudioEncoder_1")}</trt:Configurations>"
    aec = "${aec}</trt:GetAudioEncoderConfigurationsResponse>"
    return soapWrap(aec)
  }
  if (body.indexOf("GetAudioEncoderConfiguration") >= 0) {
    if (!audioActive) {
      return onvifFault("Sender", "ter:ActionNotSupported", "音频未启用")
    }
    var aer = "<trt:GetAudioEncoderConfigurationResponse>"
    aer = "${aer}<trt:Configuration>${audioEncConfigXml("AudioEncoder_1")}</trt:Configuration>"
    aer = "${aer}</trt:GetAudioEncoderConfigurationResponse>"
    return soapWrap(aer)
  }
  // "GetAudioSourceConfigurations" also contains this keyword, so a plural request gets this
  // single-configuration response.
  if (body.indexOf("GetAudioSourceConfiguration") >= 0) {
    if (!audioActive) {
      return onvifFault("Sender", "ter:ActionNotSupported", "音频未启用")
    }
    var asr = "<trt:GetAudioSourceConfigurationResponse>"
    asr = "${asr}<trt:Configuration>${audioSrcConfigXml("AudioSource_1")}</trt:Configuration>"
    asr = "${asr}</trt:GetAudioSourceConfigurationResponse>"
    return soapWrap(asr)
  }
  // "GetAudioSources" does not contain "GetAudioSourceConfiguration", so the branch above never
  // takes this request.
  if (body.indexOf("GetAudioSources") >= 0) {
    if (!audioActive) {
      return soapWrap("<trt:GetAudioSourcesResponse></trt:GetAudioSourcesResponse>")
    }
    var as2 = "<trt:GetAudioSourcesResponse>"
    as2 = "${as2}<trt:AudioSources token=\"AudioSource_1\">"
    as2 = "${as2}<tt:Name>Microphone</tt:Name><tt:AudioInputs>1</tt:AudioInputs>"
    as2 = "${as2}</trt:AudioSources></trt:GetAudioSourcesResponse>"
    return soapWrap(as2)
  }
  if (body.indexOf("GetStreamUri") >= 0) {
    // The stream uses the RTSP port and the /live path, not the ONVIF HTTP port in the xaddr
    // helpers.
    val uri = "rtsp://${exitIp}:${cfgRtspPort}/live"
    var sr = "<trt:GetStreamUriResponse><trt:MediaUri><tt:StreamType>RTP-Unicast</tt:StreamType>"
    sr = "${sr}<tt:TransportProtocol>RTSP</tt:TransportProtocol>"
    sr = "${sr}<tt:Uri>${uri}</tt:Uri>"
    sr = "${sr}<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
    sr = "${sr}<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
    sr = "${sr}<tt:Timeout>PT60S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>"
    return soapWrap(sr)
  }

  if (body.indexOf("GetSnapshotUri") >= 0) {
    // The snapshot URI points at the path served by serveSnapshot on the ONVIF port.
    var sn = "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:StreamType>HTTP</tt:StreamType>"
    sn = "${sn}<tt:TransportProtocol>HTTP</tt:TransportProtocol>"
    sn = "${sn}<tt:Uri>${xaddrSnapshot()}</tt:Uri>"
    sn = "${sn}<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
    sn = "${sn}<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
    sn = "${sn}<tt:Timeout>PT10S</tt:Timeout></trt:MediaUri></trt:GetSnapshotUriResponse>"
    return soapWrap(sn)
  }
  // This must run before the bare "GetProfile" test below, since every GetProfiles body also
  // contains "GetProfile".
  if (body.indexOf("GetProfiles") >= 0) {
    var prof = "<trt:Profiles token=\"Profile_1\" fixed=\"true\"><tt:Name>Demo Profile</tt:Name>"
    prof = "${prof}<tt:VideoSourceConfiguration token=\"VideoSource_1\"><tt:Name>VideoSource</tt:Name>"
    prof = "${prof}<tt:UseCount>1</tt:UseCount><tt:SourceToken>VideoSource_1</tt:SourceToken>"
    // Bounds use the current cfgWidth and cfgHeight, which pickSize may have changed to a
    // supported size.
    prof = "${prof}<tt:Bounds x=\"0\" y=\"0\" width=\"${cfgWidth}\" height=\"${cfgHeight}\"/>"
    prof = "${prof}</tt:VideoSourceConfiguration><tt:VideoEncoderConfiguration token=\"VideoEncoder_1\">"
    prof = "${prof}<tt:Name>VideoEncoder_1</tt:Name><tt:UseCount>1</tt:UseCount>"
    prof = "${prof}<tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>${cfgWidth}</tt:Width>"
    prof = "${prof}<tt:Height>${cfgHeight}</tt:Height></tt:Resolution></tt:VideoEncoderConfiguration>"
    // Audio configurations join the profile only when audio is on, with the same tokens the
    // audio-specific requests return.
    if (audioActive) {
      prof = "${prof}${audioSrcConfigXml("AudioSource_1")}"
      prof = "${prof}${audioEncConfigXml("AudioEncoder_1")}"
    }
    prof = "${prof}</trt:Profiles>"
    return soapWrap("<trt:GetProfilesResponse>${prof}</trt:GetProfilesResponse>")
  }
  // GetProfile 单数：返回全量 GetProfiles
  if (body.indexOf("GetProfile") >= 0) {
    // The literal "GetProfiles" matches the branch above, so a single-profile request gets the
    // full GetProfilesResponse with the same layout.
    return onvifDispatch("GetProfiles")
  }

  // "GetServiceCapabilities" does not contain "GetCapabilities", so it still reaches its own
  // branch below.
  if (body.indexOf("GetCapabilities") >= 0) {
    // Device and Media report the same address, so both services are reached at one endpoint.
    val xa = xaddrOnvif()
    var cap = "<trt:GetCapabilitiesResponse><tt:Capabilities><tt:Device><tt:XAddr>${xa}</tt:XAddr></tt:Device>"
    cap = "${cap}<tt:Media><tt:XAddr>${xa}</tt:XAddr><tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast>"
    cap = "${cap}<tt:RTP_TCP>true</tt:RTP_TCP><tt:RTP_UDP>true</tt:RTP_UDP></tt:StreamingCapabilities></tt:Media>"
    cap = "${cap}</tt:Capabilities></trt:GetCapabilitiesResponse>"
    return soapWrap(cap)
  }
  if (body.indexOf("GetServiceCapabilities") >= 0) {
    var scap = "<tmd:GetServiceCapabilitiesResponse><tmd:Capabilities><tt:Device>"
    scap = "${scap}<tt:XAddr>${xaddrOnvif()}</tt:XAddr></tt:Device>"
    scap = "${scap}</tmd:Capabilities></tmd:GetServiceCapabilitiesResponse>"
    return soapWrap(scap)
  }
  if (body.indexOf("GetServices") >= 0) {
    val xa2 = xaddrOnvif()
    var sv = "<tds:GetServicesResponse><tds:Service><tt:Namespace>http://www.onvif.org/ver10/device/wsdl</tt:Namespace>"
    sv = "${sv}<tt:XAddr>${xa2}</tt:XAddr></tds:Service>"
    sv = "${sv}<tds:Service><tt:Namespace>http://www.onvif.org/ver10/media/wsdl</tt:Namespace>"
    sv = "${sv}<tt:XAddr>${xa2}</tt:XAddr></tds:Service>"
    sv = "${sv}</tds:GetServicesResponse>"
    return soapWrap(sv)
  }
  if (body.indexOf("GetDeviceInformation") >= 0) {
    // SerialNumber 使用 UUID 前 8 位
    var di = "<tds:GetDeviceInformationResponse><tt:Manufacturer>Demo Works</tt:Manufacturer>"
    di = "${di}<tt:Model>Demo-Camera</tt:Model><tt:FirmwareVersion>1.0.0</tt:FirmwareVersion>"
    // The serial number is the first 8 characters of deviceUuid.
    di = "${di}<tt:SerialNumber>${deviceUuid.substring(0, 8)}</tt:SerialNumber>"
    di = "${di}<tt:HardwareId>DEMO-KIT</tt:HardwareId></tds:GetDeviceInformationResponse>"
    return soapWrap(di)
  }
  if (body.indexOf("GetSystemDateAndTime") >= 0) {
    // Indexes 0 to 2 are year, month and day, and 3 to 5 are hour, minute and second.
    val dt = utcParts()
    var sd = "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>"
    sd = "${sd}<tt:DaylightSavings>false</tt:DaylightSavings><tt:UTCDateTime><tt:Time>"
    sd = "${sd}<tt:Hour>${dt[3]}</tt:Hour><tt:Minute>${dt[4]}</tt:Minute><tt:Second>${dt[5]}</tt:Second>"
    sd = "${sd}</tt:Time><tt:Date><tt:Year>${dt[0]}</tt:Year><tt:Month>${dt[1]}</tt:Month>"
    sd = "${sd}<tt:Day>${dt[2]}</tt:Day></tt:Date></tt:UTCDateTime>"
    sd = "${sd}</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"
    return soapWrap(sd)
  }
  if (body.indexOf("SystemReboot") >= 0) {
    // 仅应答，不实际重启
    return soapWrap("<tds:SystemRebootResponse><tds:Message>OK</tds:Message></tds:SystemRebootResponse>")
  }
  if (body.indexOf("GetNetworkInterfaces") >= 0) {
    // The token stays "eth0" while the reported name comes from exitIfName.
    var ni = "<tds:GetNetworkInterfacesResponse><tds:NetworkInterfaces token=\"eth0\">"
    ni = "${ni}<tt:Enabled>true</tt:Enabled><tt:Info><tt:Name>${exitIfName}</tt:Name>"
    ni = "${ni}<tt:HwAddress>00:00:00:00:00:00</tt:HwAddress></tt:Info>"
    ni = "${ni}</tds:NetworkInterfaces></tds:GetNetworkInterfacesResponse>"
    return soapWrap(ni)
  }
  // The hostname reported is cfgDeviceName, the same name placed in the discovery scopes.
  if (body.indexOf("GetHostname") >= 0) {
    var host = "<tds:GetHostnameResponse><tds:HostnameInformation><tt:Name>"
    host = "${host}${cfgDeviceName}</tt:Name></tds:HostnameInformation>"
    host = "${host}</tds:GetHostnameResponse>"
    return soapWrap(host)
  }
  // Any body with no recognised keyword ends here, including an empty one.
  return onvifFault("Sender", "ActionNotSupported", "P0 未实现该方法")
}

// ───────────────────────── WS-Security UsernameToken(PasswordDigest SHA-1) ─────────────────────────

fun checkWsAuth(body: String): Boolean {
    // An empty result for any of the four elements rejects the request before any hashing is done.
    val user = xmlTagValue(body, "Username")
    val nonce = xmlTagValue(body, "Nonce")
    val created = xmlTagValue(body, "Created")
    val pwdDigest = xmlTagValue(body, "Password")
    if (user.isEmpty() || nonce.isEmpty() || created.isEmpty() || pwdDigest.isEmpty()) return false
    // The user name has to match cfgAuthUser exactly.
    if (user != cfgAuthUser) return false
    return try {
        // The expected digest is Base64(SHA-1(nonce bytes + Created text + password)). Only the
        // nonce is Base64-decoded first, and Created and the password are used as UTF-8. A 16-byte
        // nonce, a 20-character Created value and a 6-character password give a 42-byte input.
        val nonceBytes = Base64.decode(nonce, Base64.DEFAULT)
        val createdBytes = created.toByteArray(Charsets.UTF_8)
        val passBytes = cfgAuthPass.toByteArray(Charsets.UTF_8)
        val all = ByteArray(nonceBytes.size + createdBytes.size + passBytes.size)
        System.arraycopy(nonceBytes, 0, all, 0, nonceBytes.size)
        System.arraycopy(createdBytes, 0, all, nonceBytes.size, createdBytes.size)
        System.arraycopy(passBytes, 0, all, nonceBytes.size + createdBytes.size, passBytes.size)
        val sha1 = MessageDigest.getInstance("SHA-1").digest(all)
        val expect = Base64.encodeToString(sha1, Base64.NO_WRAP)
        // The result is compared with the Password text as sent. A malformed nonce throws and is
        // rejected in the catch.
        expect == pwdDigest
    } catch (_: Throwable) { false }
}
