/*
 * Answers WS-Discovery probes on the multicast socket that setupThread opens. discoveryLoop
 * receives datagrams of up to 8192 bytes. Any datagram whose text contains "Probe" gets a
 * ProbeMatches envelope from buildProbeMatch, sent unicast back to the sender's address and port.
 * The loop ends when running turns false. stopInternal closes discSocket, which makes receive
 * throw, and the running check then returns.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.indexOf
import io.dcloud.uts.toString
import java.net.DatagramPacket
import java.util.UUID
import kotlin.text.Charsets

// ───────────────────────── WS-Discovery ─────────────────────────

fun discoveryLoop() {
    val s = discSocket ?: return
    val buf = ByteArray(8192)
    // One buffer and packet are reused for every receive. pkt.length gives the size of the
    // datagram just read.
    val pkt = DatagramPacket(buf, buf.size)
    while (running.get()) {
        try {
            s.receive(pkt)
            val n = pkt.length
            if (n <= 0) continue
            val text = bytesToString(pkt.data, n)
            // This is a plain substring test with no XML parsing.
            if (text.indexOf("Probe") < 0) continue
            val resp = buildProbeMatch(text)
            val out = resp.toByteArray(Charsets.UTF_8)
            s.send(DatagramPacket(out, out.size, pkt.address, pkt.port))
        } catch (_: Throwable) {
            // On an error while still running, a 50 ms pause keeps a persistent socket error from
            // spinning the thread.
            if (!running.get()) return
            try { Thread.sleep(50L) } catch (_: Throwable) {}
        }
    }
}

fun buildProbeMatch(probe: String): String {
    // Every reply gets a fresh random MessageID, while the endpoint address below stays fixed
    // through deviceUuid.
    val msgid = UUID.randomUUID().toString()
    val xaddr = xaddrOnvif()
    var x = ""
    x += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    x += "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
    x += "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
    x += "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" "
    x += "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
    x += "<s:Header>"
    x += "<a:MessageID>urn:uuid:" + msgid + "</a:MessageID>"
    x += "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
    x += "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action>"
    x += "</s:Header>"
    x += "<s:Body>"
    x += "<d:ProbeMatches>"
    x += "<d:ProbeMatch>"
    x += "<a:EndpointReference><a:Address>urn:uuid:" + deviceUuid + "</a:Address></a:EndpointReference>"
    x += "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
    // The scopes carry cfgDeviceName as given, unescaped, so clients can show the device name.
    x += "<d:Scopes>" +
        "onvif://www.onvif.org/Profile/Streaming " +
        "onvif://www.onvif.org/name/" + cfgDeviceName + " " +
        "onvif://www.onvif.org/hardware/AIMC-IPCam" +
        "</d:Scopes>"
    // XAddrs points probing clients at the ONVIF HTTP server on exitIp and cfgOnvifPort.
    x += "<d:XAddrs>" + xaddr + "</d:XAddrs>"
    x += "<d:MetadataVersion>1</d:MetadataVersion>"
    x += "</d:ProbeMatch>"
    x += "</d:ProbeMatches>"
    x += "</s:Body>"
    x += "</s:Envelope>"
    return x
}
