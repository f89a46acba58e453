/*
 * Result of a single-dataset operation: success flag (false by default), detail message and
 * dataset id.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DsResult (
    @JsonNotNull
    var ok: Boolean = false,
    @JsonNotNull
    var detail: String,
    @JsonNotNull
    var id: String,
) : UTSObject()
