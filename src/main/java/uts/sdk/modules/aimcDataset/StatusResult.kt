/*
 * Status snapshot combining camera state (id, current and still resolution, sequence, fps,
 * preview) with calibration state: hint, busy and computing flags defaulting to false, progress,
 * message, total and detected counts.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StatusResult (
    @JsonNotNull
    var state: String,
    @JsonNotNull
    var detail: String,
    @JsonNotNull
    var cameraId: String,
    @JsonNotNull
    var curWidth: Number,
    @JsonNotNull
    var curHeight: Number,
    @JsonNotNull
    var stillWidth: Number,
    @JsonNotNull
    var stillHeight: Number,
    @JsonNotNull
    var seq: Number,
    @JsonNotNull
    var fps: Number,
    @JsonNotNull
    var preview: String,
    @JsonNotNull
    var calibHint: Boolean = false,
    @JsonNotNull
    var calibBusy: Boolean = false,
    @JsonNotNull
    var calibComputing: Boolean = false,
    @JsonNotNull
    var calibProgress: Number,
    @JsonNotNull
    var calibMsg: String,
    @JsonNotNull
    var calibTotal: Number,
    @JsonNotNull
    var calibDetected: Number,
) : UTSObject()
