/*
 * Result record for a capability query: ok flag, detail text, camera and network lists, plus
 * service and audio flags that default to false.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CapsResult(
	@JsonNotNull var ok: Boolean = false,
	@JsonNotNull var detail: String,
	@JsonNotNull var cameras: UTSArray<CameraCaps>,
	@JsonNotNull var networks: UTSArray<NetIf>,
	@JsonNotNull var serviceAvailable: Boolean = false,
	@JsonNotNull var audioAvailable: Boolean = false,
) : UTSObject()
