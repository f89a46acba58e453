/*
 * Record for one camera: its id, its facing label and its sizes as strings, each marked
 * JsonNotNull.
 */
package uts.sdk.modules.aimcIpcamsim

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CameraCaps(
	@JsonNotNull var id: String,
	@JsonNotNull var facing: String,
	@JsonNotNull var sizes: UTSArray<String>,
) : UTSObject()
