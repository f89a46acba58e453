/*
 * Start outcome: success flag, false by default, plus a detail message.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartResult (
    @JsonNotNull
    var ok: Boolean = false,
    @JsonNotNull
    var detail: String,
) : UTSObject()
