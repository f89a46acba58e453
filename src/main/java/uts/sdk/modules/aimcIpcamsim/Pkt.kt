/*
 * Byte payload paired with a marker flag that defaults to false.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class Pkt(
	@JsonNotNull var data: ByteArray,
	@JsonNotNull var marker: Boolean = false,
) : UTSObject()
