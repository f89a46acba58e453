/*
 * Result of listing datasets: success flag defaulting to false, detail message, the dataset
 * records and a root string.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DsListResult (
    @JsonNotNull
    var ok: Boolean = false,
    @JsonNotNull
    var detail: String,
    @JsonNotNull
    var datasets: UTSArray<DsInfo>,
    @JsonNotNull
    var root: String,
) : UTSObject()
