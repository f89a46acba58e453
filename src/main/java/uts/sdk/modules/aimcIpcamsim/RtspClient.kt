/*
 * Per-connection state built from an accepted socket. The constructor randomizes the starting
 * sequence numbers and SSRCs for video and audio, takes a short id from a UUID and records the
 * connect time.
 */
package uts.sdk.modules.aimcIpcamsim

import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Random
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock

/** One connected RTSP client: socket, transport and RTP state */
class RtspClient(sock: Socket) {
	lateinit var id: String
	lateinit var ip: String
	lateinit var socket: Socket
	var transport = "tcp"
	var interleaved = 0
	var udpSocket: DatagramSocket? = null
	var udpRemote: InetSocketAddress? = null
	var seq: Int
	var ssrc: Int
	var playing = false
	/**
	 * Bounded at 512 packets, so an offer to a full queue fails instead of growing it.
	 */
	var queue = LinkedBlockingQueue<OutPkt>(512)
	var ioLock = ReentrantLock()
	var running = true
	var needIdr = true
	var overflowStreak = 0
	var connectedAtMs: Long = 0
	var sessionBytes: Long = 0
	var lastCseq = "0"
	var audioOk = false
	var aUdpSocket: DatagramSocket? = null
	var aUdpRemote: InetSocketAddress? = null
	var aInterleaved = 2
	var aSeq: Int
	var aSsrc: Int
	var playRequested = false

	init {
		this.socket = sock
		this.ip = sock.inetAddress.hostAddress
		val r = Random()
		// Sequence starts fall in 0..65535, the 16-bit range; SSRCs take the full Int range,
		// negatives included.
		this.seq = r.nextInt(65536)
		this.ssrc = r.nextInt()
		this.aSeq = r.nextInt(65536)
		this.aSsrc = r.nextInt()
		this.id = UUID.randomUUID().toString().substring(0, 8)
		this.connectedAtMs = nowMs()
	}
}
