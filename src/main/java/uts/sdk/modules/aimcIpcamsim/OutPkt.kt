/*
 * Payload held in RtspClient.queue, with a channel number (default 0) and a raw flag.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OutPkt(
	@JsonNotNull var data: ByteArray,
	@JsonNotNull var chan: Int = 0,
	@JsonNotNull var raw: Boolean = false,
) : UTSObject()
