/*
 * Describes one camera by ID, facing, physical flag, focal length in mm, and the JPEG output sizes
 * it supports, given as strings.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only physical has a default, false.
 */
class CamInfo(
    /** 相机 ID */
    @JsonNotNull
    public var id: String,
    /** 朝向 */
    @JsonNotNull
    public var facing: String,
    /** 是否为物理相机 */
    @JsonNotNull
    public var physical: Boolean = false,
    /** 焦距 (mm) */
    @JsonNotNull
    public var focalMM: Number,
    /** 该相机支持的 JPEG 输出分辨率 */
    @JsonNotNull
    public var jpegSizes: UTSArray<String>
) : UTSObject()
