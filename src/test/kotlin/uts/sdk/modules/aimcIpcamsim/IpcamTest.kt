/*
 * Tests the IP camera simulator end to end under Robolectric. The server is started on fixed
 * loopback ports and then used the way clients would: RTSP with TCP-interleaved or UDP RTP, SOAP
 * over HTTP for ONVIF, plain HTTP for snapshot and MJPEG, and UDP WS-Discovery. Each test grants
 * CAMERA and RECORD_AUDIO and ends in stopped. stopped waits for both ports to bind again and for
 * no encodeLoop thread to remain, so the next start does not run beside an old encoder. Other
 * tests call the module's parsing, packetizing and auth helpers directly and set its shared
 * fields, resetting spsBare, ppsBare and audioCsd when done.
 */
package uts.sdk.modules.aimcIpcamsim

import aimc.hostUp
import android.Manifest
import android.app.Notification
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraDevice
import io.dcloud.uts.UTSJSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Ports above 1024 can be bound without privilege. LIVE is the stream URL the tests expect in
 * status and in GetStreamUri.
 */
private const val RTSP = 18554
private const val ONVIF = 18080
private const val LIVE = "rtsp://127.0.0.1:$RTSP/live"

@RunWith(RobolectricTestRunner::class)
class IpcamTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    hostUp(null, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
  }

  @After
  fun tearDown() {
    stopped()
  }

  /** Stops; a closed server socket's port comes free once its accept thread has woken. stop does
   *  not wait for the encode thread either: a start before it has seen the stop keeps it running
   *  beside the new one on the same codec, and the stream can stall. */
  private fun stopped() {
    stopByJs()
    waitFor("ports free and the encode thread ended") {
      // The encoder thread is found by scanning every live thread's stack for a frame named
      // encodeLoop, so the wait ends only once that method has returned.
      portFree(RTSP) && portFree(ONVIF) && Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.methodName == "encodeLoop" } }
    }
  }

  /** Every numeric field is given, since start keeps absent ones from the start before. */
  private fun cfg(vararg more: Pair<String, Any>) = UTSJSONObject(mapOf<String, Any>(
    "width" to 640, "height" to 360, "fps" to 25, "bitrate" to 1_000_000, "gopSec" to 1,
    "rtspPort" to RTSP, "onvifPort" to ONVIF, "maxClients" to 4, "sampleRate" to 44100,
    "audioBitrate" to 64000, "networkName" to "lo", "deviceName" to "Desk-Cam") + more)

  /**
   * Checks ok, then sleeps 50 ms, and fails with the label after 15 s. A condition already true
   * returns at once.
   */
  private fun waitFor(what: String, ok: () -> Boolean) {
    val until = System.currentTimeMillis() + 15000
    while (!ok()) {
      assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
      Thread.sleep(50)
    }
  }

  /**
   * framesSent > 0 shows the encoder is producing output before any client connects.
   */
  private fun startRunning(vararg more: Pair<String, Any>) {
    val r = startByJs(cfg(*more))
    assertTrue(r.detail, r.ok)
    waitFor("running and encoding") { getStatusByJs().let { it.state == "running" && it.framesSent.toInt() > 0 } }
  }

  /** A small RTSP client: requests, and the interleaved RTP frames that arrive meanwhile. */
  private class Rtsp : AutoCloseable {
    /**
     * The 5 s read timeout makes a silent server fail the test instead of hanging it.
     */
    val sock = Socket("127.0.0.1", RTSP).apply { soTimeout = 5000 }
    val ins = DataInputStream(BufferedInputStream(sock.getInputStream()))
    /**
     * Interleaved frames that arrive while a reply is awaited are queued here in order, so frame()
     * still returns them first.
     */
    private val early = ArrayDeque<Pair<Int, ByteArray>>()
    /**
     * CSeq rises by one per request, starting at 1.
     */
    private var cseq = 0

    fun send(method: String, url: String = LIVE, vararg headers: String): String {
      // The request line and CSeq come first, then each extra header ending in CRLF, then a blank
      // line.
      cseq++
      val text = "$method $url RTSP/1.0\r\nCSeq: $cseq\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n"
      sock.getOutputStream().write(text.toByteArray())
      return response()
    }

    /**
     * Reads one byte at a time. 0x24 ('$') opens an interleaved frame, which is queued. Any other
     * byte is the first byte of the reply, so it is prepended to the rest of the text read by
     * head.
     */
    fun response(): String {
      while (true) {
        val b = ins.read()
        if (b == 0x24) early.addLast(read()) else return String(byteArrayOf(b.toByte())) + head()
      }
    }

    private fun head(): String {
      val out = StringBuilder()
      // Reads until the blank line ends the headers, then exactly Content-Length bytes of body (0
      // when absent), such as the SDP after DESCRIBE.
      while (!out.endsWith("\r\n\r\n")) out.append(ins.read().toChar())
      val len = Regex("Content-Length: (\\d+)").find(out)?.groupValues?.get(1)?.toInt() ?: 0
      return out.toString() + String(ByteArray(len).also { ins.readFully(it) }, Charsets.UTF_8)
    }

    /** The next interleaved frame: channel and RTP packet. */
    fun frame(): Pair<Int, ByteArray> {
      // Frames queued during a request come out first, which keeps arrival order.
      if (early.isNotEmpty()) return early.removeFirst()
      assertEquals(0x24, ins.read())
      return read()
    }

    /**
     * After '$' come one channel byte and a two-byte big-endian length, then that many bytes of
     * RTP. In the setups below, channel 0 carries video RTP and channel 2 audio.
     */
    private fun read(): Pair<Int, ByteArray> {
      val ch = ins.read()
      return ch to ByteArray(ins.readUnsignedShort()).also { ins.readFully(it) }
    }

    override fun close() = sock.close()
  }

  /**
   * Sends one HTTP/1.1 request with Content-Length and half-closes the socket so the server sees
   * the end of input. It then reads until the server closes.
   */
  private fun http(request: String, body: String = ""): ByteArray {
    Socket("127.0.0.1", ONVIF).use { s ->
      s.soTimeout = 5000
      s.getOutputStream().write(("$request HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: ${body.toByteArray().size}\r\n\r\n$body").toByteArray())
      s.shutdownOutput()
      return s.getInputStream().readBytes()
    }
  }

  /**
   * Wraps op as an empty body element in a SOAP 1.2 envelope, with an optional header, and posts
   * it to the device service path.
   */
  private fun soap(op: String, header: String = "") = String(http("POST /onvif/device_service",
    "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>$header</s:Header><s:Body><$op/></s:Body></s:Envelope>"))

  @Test
  fun capabilitiesListCamerasNetworksServiceAndAudio() {
    val caps = getCapabilitiesByJs()
    assertTrue(caps.ok)
    assertEquals(listOf("0:back", "1:front"), caps.cameras.map { it.id + ":" + it.facing })
    assertEquals(listOf("1920x1080", "1280x720", "640x360"), caps.cameras[0].sizes.toList())
    // networkName "lo" in cfg names this loopback interface.
    assertTrue(caps.networks.any { it.name == "lo" && it.ip == "127.0.0.1" })
    assertTrue(caps.serviceAvailable)
    assertTrue(caps.audioAvailable)
  }

  @Test
  fun startRunsUntilStopFreesThePorts() {
    // start answers "starting" and brings the server up in the background. Both ports stay bound
    // while it runs.
    assertEquals("starting", startByJs(cfg()).detail)
    waitFor("running") { getStatusByJs().state == "running" }
    assertFalse(portFree(RTSP))
    assertFalse(portFree(ONVIF))
    assertEquals("已在运行中", startByJs(cfg()).detail)
    // stop answers with an empty detail and sets idle at once, but the ports free up later, hence
    // the wait. A second stop reports that it was already stopped.
    assertEquals("", stopByJs().detail)
    assertEquals("idle", getStatusByJs().state)
    waitFor("ports free") { portFree(RTSP) && portFree(ONVIF) }
    assertEquals("already-stopped", stopByJs().detail)
  }

  @Test
  fun startRefusesBadSettings() {
    // Each bad value is refused before anything starts: fps 2, width 100, bitrate 10, sample rate
    // 12345, audio bitrate 1000, ports 80 and 70000, and equal ports.
    assertEquals("帧率超出范围", startByJs(cfg("fps" to 2)).detail)
    assertEquals("分辨率过小", startByJs(cfg("width" to 100)).detail)
    assertEquals("码率超出范围", startByJs(cfg("bitrate" to 10)).detail)
    assertEquals("音频采样率不支持", startByJs(cfg("sampleRate" to 12345)).detail)
    assertEquals("音频码率超出范围(16k~192k)", startByJs(cfg("audioBitrate" to 1000)).detail)
    assertEquals("RTSP 端口无效", startByJs(cfg("rtspPort" to 80)).detail)
    assertEquals("ONVIF 端口无效", startByJs(cfg("onvifPort" to 70000)).detail)
    assertEquals("ONVIF 端口与 RTSP 端口不能相同", startByJs(cfg("onvifPort" to RTSP)).detail)
    // Holding one port open here makes start refuse and name that port.
    ServerSocket(ONVIF).use { assertEquals("ONVIF 端口 $ONVIF 已被占用", startByJs(cfg()).detail) }
    ServerSocket(RTSP).use { assertEquals("RTSP 端口 $RTSP 已被占用", startByJs(cfg()).detail) }
    // The camera permission is checked as well, and none of these refusals leaves the state
    // anything but idle.
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    assertEquals("未授予相机权限，请在系统设置中开启", startByJs(cfg()).detail)
    assertEquals("idle", getStatusByJs().state)
  }

  @Test
  fun rtspOverTcpStreamsH264AndAnswersItsMethods() {
    // Audio is off, so only the video track exists.
    startRunning("audioEnabled" to false)
    Rtsp().use { c ->
      assertTrue(c.send("OPTIONS").contains("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER"))
      val sdp = c.send("DESCRIBE")
      // The SDP carries H.264 as payload 96 with packetization-mode 1 and SPS/PPS in
      // sprop-parameter-sets, and it has no audio section.
      assertTrue(sdp, sdp.contains("a=fmtp:96 packetization-mode=1;profile-level-id=") && sdp.contains("sprop-parameter-sets="))
      assertFalse(sdp.contains("m=audio"))
      // TCP-interleaved transport on channel 0 for RTP and channel 1 for RTCP. The reply echoes
      // the channel pair.
      assertTrue(c.send("SETUP", "$LIVE/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1").contains("interleaved=0-1"))
      assertTrue(c.send("PLAY").startsWith("RTSP/1.0 200 OK"))
      // an IDR starts the stream: STAP-A with SPS and PPS, then the IDR's first FU-A fragment
      val first = c.frame().second
      // first[1] and 0x7f is the RTP payload type, 96. first[12], the first byte after the 12-byte
      // RTP header, has NAL type 24 (STAP-A).
      assertEquals(listOf(96, 24), listOf(first[1].toInt() and 0x7f, first[12].toInt() and 0x1f))
      val idr = c.frame().second
      // FU indicator type 28 (FU-A), and FU header type 5 (IDR) with the start bit 0x80 set.
      assertEquals(listOf(28, 5, 0x80), listOf(idr[12].toInt() and 0x1f, idr[13].toInt() and 0x1f, idr[13].toInt() and 0x80))
      c.sock.getOutputStream().write(byteArrayOf(0x24, 1, 0, 4, 1, 2, 3, 4)) // an RTCP report is skipped
      // GET_PARAMETER is answered 200 even after a stray RTCP frame. RECORD gets 405, and PAUSE
      // gets 200 and stops sending.
      assertTrue(c.send("GET_PARAMETER").startsWith("RTSP/1.0 200 OK"))
      assertTrue(c.send("RECORD").startsWith("RTSP/1.0 405"))
      assertTrue(c.send("PAUSE").startsWith("RTSP/1.0 200 OK"))
      c.sock.soTimeout = 1000
      // The loop drains frames already in flight and ends only when 1 s passes with none.
      val quiet = try { while (true) c.frame(); false } catch (e: SocketTimeoutException) { true }
      assertTrue(quiet)
      c.sock.soTimeout = 5000
      assertTrue(c.send("TEARDOWN").startsWith("RTSP/1.0 200 OK"))
      // After TEARDOWN the server closes the connection, so read returns -1.
      assertEquals(-1, c.ins.read())
    }
  }

  @Test
  fun rtspOverUdpSendsRtpToTheClientPort() {
    startRunning("audioEnabled" to false)
    // A loopback UDP socket takes the role of the client's RTP port. client_port gives that port
    // and the next one up for RTCP.
    DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1")).use { udp ->
      udp.soTimeout = 5000
      Rtsp().use { c ->
        val setup = c.send("SETUP", "$LIVE/trackID=0", "Transport: RTP/AVP;unicast;client_port=${udp.localPort}-${udp.localPort + 1}")
        // The reply echoes the client ports and adds server_port.
        assertTrue(setup, setup.contains("client_port=${udp.localPort}-${udp.localPort + 1};server_port="))
        c.send("PLAY")
        val p = DatagramPacket(ByteArray(2000), 2000)
        udp.receive(p)
        // 0x80 is RTP version 2 with no padding, extension or CSRC. Byte 12 is NAL type 24 because
        // the stream opens with STAP-A.
        assertEquals(0x80, p.data[0].toInt() and 0xff)
        assertEquals(24, p.data[12].toInt() and 0x1f)
      }
    }
  }

  @Test
  fun rtspAsksForBasicAuthAndRefusesPastMaxClients() {
    // maxClients 1 makes a second connection one too many.
    startRunning("authEnabled" to true, "authUser" to "admin", "authPass" to "s3cret", "maxClients" to 1)
    Rtsp().use { c ->
      assertTrue(c.send("OPTIONS").startsWith("RTSP/1.0 200 OK"))
      // OPTIONS was answered without credentials, but DESCRIBE is challenged with 401 and a Basic
      // WWW-Authenticate until the Authorization header is sent.
      val denied = c.send("DESCRIBE")
      assertTrue(denied.startsWith("RTSP/1.0 401 Unauthorized") && denied.contains("WWW-Authenticate: Basic"))
      val basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:s3cret".toByteArray())
      assertTrue(c.send("DESCRIBE", LIVE, basic).startsWith("RTSP/1.0 200 OK"))
      // The refused client is sent a 453 reply without asking for anything, so it reads with
      // response() instead of send.
      Rtsp().use { second -> assertTrue(second.response().startsWith("RTSP/1.0 453 Not Enough Bandwidth")) }
    }
  }

  @Test
  fun audioTrackCarriesAacOrDegradesWithoutTheMicrophone() {
    // cfg leaves audio at its default, which these checks expect to be on.
    startRunning()
    Rtsp().use { c ->
      val sdp = c.send("DESCRIBE")
      // Audio is AAC as mpeg4-generic payload 97, at 44100 Hz with one channel, under its own
      // control URL trackID=1.
      assertTrue(sdp, sdp.contains("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/44100/1") && sdp.contains("a=control:trackID=1"))
      c.send("SETUP", "$LIVE/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
      assertTrue(c.send("SETUP", "$LIVE/trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3").contains("interleaved=2-3"))
      c.send("PLAY")
      var f = c.frame()
      // Skips frames until one arrives on channel 2, the audio RTP channel set up above.
      while (f.first != 2) f = c.frame()
      assertEquals(97, f.second[1].toInt() and 0x7f)
    }
    assertEquals("AAC 44100Hz 64kbps", getStatusByJs().audioDesc)
    stopped()
    // Without RECORD_AUDIO the start still succeeds but streams video only. The status explains
    // why, the SDP has no audio section, and SETUP for trackID=1 gets 404.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    startRunning()
    val st = getStatusByJs()
    assertEquals("音频降级：纯视频推流", st.audioDesc)
    assertTrue(st.note, st.note.contains("未授予麦克风权限，本次为纯视频推流"))
    Rtsp().use { c ->
      assertFalse(c.send("DESCRIBE").contains("m=audio"))
      assertTrue(c.send("SETUP", "$LIVE/trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3").startsWith("RTSP/1.0 404"))
    }
  }

  @Test
  fun onvifAnswersItsOperationsAndChecksWsSecurity() {
    startRunning("audioEnabled" to false)
    // Each operation maps to a fragment expected in its 200 reply. The fragments reflect cfg:
    // 640x360 bounds, bitrate 1000000, interface lo and the device name. The serial number starts
    // with deviceUuid's first 8 characters. An unsupported operation returns an ActionNotSupported
    // fault inside a 200.
    val answers = mapOf(
      "GetCapabilities" to "<tt:XAddr>http://127.0.0.1:$ONVIF/onvif/device_service</tt:XAddr>",
      "GetServices" to "http://www.onvif.org/ver10/media/wsdl",
      "GetProfiles" to "<tt:Bounds x=\"0\" y=\"0\" width=\"640\" height=\"360\"/>",
      "GetStreamUri" to "<tt:Uri>$LIVE</tt:Uri>",
      "GetSnapshotUri" to "<tt:Uri>http://127.0.0.1:$ONVIF/onvif-snapshot</tt:Uri>",
      "GetDeviceInformation" to "<tt:SerialNumber>" + deviceUuid.substring(0, 8),
      "GetSystemDateAndTime" to "<tt:UTCDateTime>",
      "GetVideoEncoderConfigurations" to "<tt:BitrateLimit>1000000</tt:BitrateLimit>",
      "GetAudioEncoderConfigurations" to "<trt:GetAudioEncoderConfigurationsResponse></trt:GetAudioEncoderConfigurationsResponse>",
      "GetNetworkInterfaces" to "<tt:Name>lo</tt:Name>",
      "GetHostname" to "<tt:Name>Desk-Cam</tt:Name>",
      "SystemReboot" to "<tds:Message>OK</tds:Message>",
      "GetRecordings" to "<s:Text xml:lang=\"en\">ActionNotSupported</s:Text>")
    for ((op, expected) in answers) {
      val r = soap(op)
      assertTrue(r, r.startsWith("HTTP/1.1 200 OK") && r.contains(expected))
    }
    stopped()
    // With auth on, a request without a WS-Security header, or with a wrong password, is answered
    // NotAuthorized.
    startRunning("authEnabled" to true, "authUser" to "admin", "authPass" to "s3cret", "audioEnabled" to false)
    assertTrue(soap("GetHostname").contains("NotAuthorized"))
    assertTrue(soap("GetHostname", wsse("admin", "s3cret")).contains("<tt:Name>Desk-Cam</tt:Name>"))
    assertTrue(soap("GetHostname", wsse("admin", "wrong")).contains("NotAuthorized"))
  }

  /**
   * Builds a UsernameToken whose PasswordDigest is base64 of SHA-1 over the nonce bytes, then the
   * Created text, then the password. The nonce travels base64-encoded, and Created is a fixed
   * string that the server is expected to accept.
   */
  private fun wsse(user: String, pass: String): String {
    val nonce = "0123456789abcdef".toByteArray()
    val created = "2026-12-16T06:00:00Z"
    val digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + pass.toByteArray()))
    return "<wsse:Security><wsse:UsernameToken><wsse:Username>$user</wsse:Username>" +
      "<wsse:Password Type=\"#PasswordDigest\">$digest</wsse:Password>" +
      "<wsse:Nonce EncodingType=\"#Base64Binary\">${Base64.getEncoder().encodeToString(nonce)}</wsse:Nonce>" +
      "<wsu:Created>$created</wsu:Created></wsse:UsernameToken></wsse:Security>"
  }

  @Test
  fun snapshotAndMjpegServeThePreview() {
    // serveSnapshot gets an accepted socket directly while nothing is running. With no preview
    // frame yet it answers 503.
    ServerSocket(0).use { srv ->
      Socket("127.0.0.1", srv.localPort).use { client ->
        serveSnapshot(srv.accept())
        assertTrue(String(client.getInputStream().readBytes()).startsWith("HTTP/1.0 503 Service Unavailable"))
      }
    }
    startRunning("audioEnabled" to false)
    // The snapshot needs a preview frame, so the test waits until status carries one.
    waitFor("preview") { getStatusByJs().preview.isNotEmpty() }
    val snap = http("GET /onvif-snapshot")
    val head = String(snap).substringBefore("\r\n\r\n")
    assertTrue(head, head.startsWith("HTTP/1.0 200 OK") && head.contains("Content-Type: image/jpeg"))
    // The JPEG starts after the header text and its four-byte blank line.
    val jpeg = snap.copyOfRange(head.length + 4, snap.size)
    assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
    Socket("127.0.0.1", ONVIF).use { s ->
      s.getOutputStream().write("GET /mjpeg HTTP/1.1\r\n\r\n".toByteArray())
      s.shutdownOutput()
      // 400 bytes covers the response headers and the first part's headers. readFully returns once
      // they arrive, even though the stream never ends.
      val buf = ByteArray(400)
      DataInputStream(s.getInputStream()).readFully(buf)
      // ISO-8859-1 maps each byte to one char, so JPEG bytes in the buffer cannot upset the
      // decoding.
      val text = String(buf, Charsets.ISO_8859_1)
      assertTrue(text.contains("multipart/x-mixed-replace; boundary=aimcframe"))
      assertTrue(text.contains("--aimcframe\r\nContent-Type: image/jpeg\r\nContent-Length: "))
    }
  }

  @Test
  fun wsDiscoveryProbeGetsAProbeMatch() {
    startRunning("audioEnabled" to false)
    DatagramSocket().use { s ->
      s.soTimeout = 5000
      val probe = "<e:Envelope><e:Body><d:Probe/></e:Body></e:Envelope>".toByteArray()
      // The probe goes to UDP port 3702, and the match comes back to this socket's own port.
      s.send(DatagramPacket(probe, probe.size, InetSocketAddress("127.0.0.1", 3702)))
      val p = DatagramPacket(ByteArray(8192), 8192)
      s.receive(p)
      val m = String(p.data, 0, p.length)
      // The ProbeMatch carries the device name scope, the device service address and the device
      // uuid.
      assertTrue(m, m.contains("<d:ProbeMatch>") && m.contains("onvif://www.onvif.org/name/Desk-Cam"))
      assertTrue(m.contains("<d:XAddrs>http://127.0.0.1:$ONVIF/onvif/device_service</d:XAddrs>"))
      assertTrue(m.contains("urn:uuid:$deviceUuid"))
    }
  }

  @Test
  fun statusReportsUrlsClientsCountersAndPreview() {
    startRunning()
    Rtsp().use { c ->
      c.send("SETUP", "$LIVE/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
      c.send("PLAY")
      // Frames are read for 1.5 s so the per-client and total rates have data to report.
      val until = System.currentTimeMillis() + 1500
      while (System.currentTimeMillis() < until) c.frame()
      val st = getStatusByJs()
      assertEquals(listOf(LIVE, "http://127.0.0.1:$ONVIF/onvif/device_service", "http://127.0.0.1:$ONVIF/onvif-snapshot", "http://127.0.0.1:$ONVIF/mjpeg"),
        listOf(st.rtspUrl, st.onvifUrl, st.snapshotUrl, st.streamUrl))
      assertEquals(1, st.clientCount)
      assertEquals("TCP", st.clients[0].transport)
      assertTrue(st.clients[0].kbps.toDouble() > 0 && st.kbps.toDouble() > 0)
      assertTrue(st.framesSent.toDouble() > 0 && st.totalMB.toDouble() > 0 && st.seconds.toDouble() > 0)
      assertTrue(st.preview.isNotEmpty())
      // The note names the fallback frame path and the encoder input format the module chose.
      assertEquals("Surface 零拷贝不可用，已回退内存转换模式；编码输入格式 NV12", st.note)
      assertEquals(listOf(640, 360, 25, 1_000_000), listOf(st.curWidth, st.curHeight, st.curFps, st.curBitrate).map { it.toInt() })
    }
  }

  @Test
  fun bitrateIsCheckedAppliedAndKeptForTheNextStart() {
    // The range check comes before the running check. The valid value is refused while stopped,
    // yet it is kept: the start below omits bitrate and runs at 800000.
    assertEquals("码率超出范围", updateBitrateByJs(5).detail)
    assertEquals("not-running", updateBitrateByJs(800_000).detail)
    assertTrue(startByJs(cfg() - "bitrate").ok)
    waitFor("running") { getStatusByJs().state == "running" }
    assertEquals(800_000, getStatusByJs().curBitrate.toInt())
    val r = updateBitrateByJs(500_000)
    assertTrue(r.ok)
    // A successful update answers with an empty detail and shows up in curBitrate at once.
    assertEquals("", r.detail)
    assertEquals(500_000, getStatusByJs().curBitrate.toInt())
  }

  /**
   * Builds a new object from the map without the key, leaving the receiver unchanged.
   */
  private operator fun UTSJSONObject.minus(key: String) = UTSJSONObject(map - key)

  @Test
  fun foregroundServiceRunsWithTheCamera() {
    startRunning("audioEnabled" to false)
    // start asked for IpcamService to be started. Robolectric only records that intent, so the
    // test builds and starts the service with it.
    val intent = shadowOf(app).nextStartedService
    assertEquals(IpcamService::class.java.name, intent.component!!.className)
    val service = Robolectric.buildService(IpcamService::class.java, intent).create().startCommand(0, 1).get()
    val n = shadowOf(service).lastForegroundNotification!!
    assertEquals("Desk-Cam", n.extras.getString(Notification.EXTRA_TITLE))
    // The notification must be ongoing, with the device name as its title.
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    stopped()
    // stop must ask for the same service to be stopped.
    assertEquals(IpcamService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun watchdogsStopAStalledCameraOrEncoder() {
    startRunning("audioEnabled" to false)
    // With the reader closed, no more frames arrive, and the 6 s camera watchdog moves the state
    // to error and frees the ports.
    imageReader!!.close() // the camera delivers no more frames
    waitFor("camera watchdog") { getStatusByJs().state == "error" }
    assertEquals("超过 6 秒未收到相机帧（可能被系统回收），已停止", getStatusByJs().detail)
    waitFor("ports free") { portFree(RTSP) && portFree(ONVIF) }
    startRunning("audioEnabled" to false)
    // an encoder that was never started gives no output
    codec = android.media.MediaCodec.createEncoderByType("video/avc").apply {
      configure(android.media.MediaFormat.createVideoFormat("video/avc", 640, 360), null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE)
    }
    waitFor("encoder watchdog") { getStatusByJs().state == "error" }
    assertEquals("超过 8 秒无编码输出（编码器异常），已停止", getStatusByJs().detail)
  }

  @Test
  fun aCameraErrorClosesTheDevice() {
    startRunning("audioEnabled" to false)
    val dev = cameraDevice!!
    // The same path as in DatasetTest, here with ERROR_CAMERA_IN_USE. The device must end up
    // closed.
    ReflectionHelpers.getField<CameraDevice.StateCallback>(dev, "mDeviceCallback").onError(dev, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE)
    shadowOf(cameraHandler!!.looper).idle() // the error reaches the callback on the camera thread
    assertThrows(IllegalStateException::class.java) { dev.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }
  }

  @Test
  fun packetizeFrameSendsStapABeforeIdrAndSplitsLargeNals() {
    // SPS and PPS are stored without start codes, 4 bytes each.
    spsBare = byteArrayOf(0x67, 0x42, 0, 0x28)
    ppsBare = byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte())
    val idr = ByteArray(3000) { 7 }.also { it[0] = 0x65 }
    // The STAP-A holds 1 indicator byte plus 2 + 4 for SPS and 2 + 4 for PPS, 13 in all. The
    // 3000-byte IDR loses its header byte, leaving 2999 payload bytes. At 1186 per fragment plus 2
    // FU bytes that gives 1188, 1188 and 627 + 2 = 629.
    val pkts = packetizeFrame(arrayListOf(idr), true)
    assertEquals(listOf(13, 1188, 1188, 629), pkts.map { it.data.size })
    // 0x78 is NRI 3 with type 24 and 0x7c is NRI 3 with type 28. The NRI is copied from the IDR
    // header 0x65.
    assertEquals(listOf(0x78, 0x7c, 0x7c, 0x7c), pkts.map { it.data[0].toInt() and 0xff })
    // FU headers: 0x85 is start plus type 5, 0x05 a middle fragment, 0x45 end plus type 5.
    assertEquals(listOf(0x85, 0x05, 0x45), pkts.drop(1).map { it.data[1].toInt() and 0xff })
    // The RTP marker is set only on the last packet of the frame.
    assertEquals(listOf(false, false, false, true), pkts.map { it.marker })
    // Small non-IDR NALs (type 1) go one per packet with no STAP-A, and only the last NAL of the
    // frame carries the marker.
    val small = packetizeFrame(arrayListOf(byteArrayOf(0x41, 1), byteArrayOf(0x41, 2)), false)
    assertEquals(listOf(false, true), small.map { it.marker })
    // spsBare and ppsBare are shared module state, so they are cleared for later tests.
    spsBare = null
    ppsBare = null
  }

  @Test
  fun transportPortsAndNumbersAreParsed() {
    // parsePortIn returns the number right after the key, and -1 when the key is missing or no
    // number follows.
    assertEquals(5000, parsePortIn("RTP/AVP;unicast;client_port=5000-5001", "client_port="))
    assertEquals(2, parsePortIn("RTP/AVP/TCP;interleaved=2-3;unicast", "interleaved="))
    assertEquals(-1, parsePortIn("RTP/AVP;unicast", "client_port="))
    assertEquals(-1, parsePortIn("client_port=abc", "client_port="))
    // strToInt trims and accepts a sign. It gives the default for a lone "-", trailing junk, or a
    // value past the Int range.
    assertEquals(-42, strToInt(" -42 ", 0))
    assertEquals(7, strToInt("-", 7))
    assertEquals(7, strToInt("12a", 7))
    assertEquals(7, strToInt("99999999999", 7))
  }

  @Test
  fun authChecksAcceptOnlyTheConfiguredUser() {
    // fps 2 makes start refuse, so nothing runs, yet the credentials are expected to be kept for
    // the checks below.
    startByJs(cfg("authUser" to "admin", "authPass" to "s3cret", "fps" to 2))
    assertTrue(checkBasicAuth("Basic " + Base64.getEncoder().encodeToString("admin:s3cret".toByteArray())))
    assertFalse(checkBasicAuth("Basic " + Base64.getEncoder().encodeToString("admin:nope".toByteArray())))
    // Only the Basic scheme with the configured user and password passes. Digest and an empty
    // header fail.
    assertFalse(checkBasicAuth("Digest abc"))
    assertFalse(checkBasicAuth(""))
    assertTrue(checkWsAuth(wsse("admin", "s3cret")))
    assertFalse(checkWsAuth(wsse("root", "s3cret")))
    // A token without Created fails, because the digest covers Created.
    assertFalse(checkWsAuth(wsse("admin", "s3cret").replace("<wsu:Created>2026-12-16T06:00:00Z</wsu:Created>", "")))
  }

  @Test
  fun onvifParsingAndDispatchOrder() {
    // xmlTagValue matches the local name with or without a prefix and with attributes, and trims
    // the text. A longer name such as ProductIDx does not match and gives "".
    assertEquals("abc", xmlTagValue("<c:ProductID> abc </c:ProductID>", "ProductID"))
    assertEquals("x", xmlTagValue("<a><ProductID>x</ProductID></a>", "ProductID"))
    assertEquals("", xmlTagValue("<c:ProductIDx>no</c:ProductIDx>", "ProductID"))
    assertEquals("d", xmlTagValue("<w:Password Type=\"t\">d</w:Password>", "Password"))
    // Names that share a prefix must be told apart: ...Options, ...Configurations and
    // ...Configuration each get their own answer. GetProfile gets the GetProfiles answer, and an
    // empty body gets ActionNotSupported.
    assertTrue(onvifDispatch("<GetVideoEncoderConfigurationOptions/>").contains("GetVideoEncoderConfigurationOptionsResponse"))
    assertTrue(onvifDispatch("<GetVideoEncoderConfigurations/>").contains("<trt:GetVideoEncoderConfigurationsResponse>"))
    assertTrue(onvifDispatch("<GetVideoEncoderConfiguration/>").contains("<trt:GetVideoEncoderConfigurationResponse>"))
    assertTrue(onvifDispatch("<GetProfile/>").contains("<trt:GetProfilesResponse>"))
    assertTrue(onvifDispatch("<GetServiceCapabilities/>").contains("GetServiceCapabilitiesResponse"))
    assertTrue(onvifDispatch("").contains("ActionNotSupported"))
  }

  @Test
  fun aacConfigFollowsTheSampleRate() {
    // Sampling frequency index: 48000 → 3, 44100 → 4, 16000 → 8, 8000 → 11. An unlisted rate falls
    // back to 4.
    assertEquals(listOf(3, 4, 8, 11, 4), listOf(48000, 44100, 16000, 8000, 12345).map { aacFreqIdx(it) })
    audioCsd = null
    // As with auth, fps 2 makes start refuse, but the sample rate is expected to be kept for
    // audioCsdHex.
    startByJs(cfg("sampleRate" to 44100, "fps" to 2))
    // With audioCsd null, the config is built from object type 2, the rate index and one channel:
    // 2<<11 | 4<<7 | 1<<3 = 0x1208, and with index 8 it is 0x1408.
    assertEquals("1208", audioCsdHex())
    startByJs(cfg("sampleRate" to 16000, "fps" to 2))
    assertEquals("1408", audioCsdHex())
    // Once audioCsd is set, its bytes are reported as they are instead of being built.
    audioCsd = byteArrayOf(0x11, 0x90.toByte())
    assertEquals("1190", audioCsdHex())
    audioCsd = null
  }
}
