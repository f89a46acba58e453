/*
 * Record for one client: its IP, transport name, seconds value and kbps figure.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ClientInfo(
	@JsonNotNull var ip: String,
	@JsonNotNull var transport: String,
	@JsonNotNull var seconds: Number,
	@JsonNotNull var kbps: Number,
) : UTSObject()
