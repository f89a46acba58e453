/*
 * Result record holding an ok flag, false by default, and detail text.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartResult(
	@JsonNotNull var ok: Boolean = false,
	@JsonNotNull var detail: String,
) : UTSObject()
