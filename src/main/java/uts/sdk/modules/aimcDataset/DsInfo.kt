/*
 * Plain data record for one dataset: identifiers, name, type, note, creation time, camera id, file
 * count and size in megabytes, all JSON non-null.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DsInfo (
    @JsonNotNull
    var id: String,
    @JsonNotNull
    var name: String,
    @JsonNotNull
    var type: String,
    @JsonNotNull
    var note: String,
    @JsonNotNull
    var createdAt: String,
    @JsonNotNull
    var cameraId: String,
    @JsonNotNull
    var fileCount: Number,
    @JsonNotNull
    var sizeMB: Number,
) : UTSObject()
