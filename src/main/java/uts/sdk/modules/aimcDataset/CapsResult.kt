/*
 * Reports device capabilities in one object: every camera as a CamInfo entry, whether camera
 * permission is granted, free and total storage in MB, and the dataset root.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Both Boolean fields default to false.
 */
class CapsResult(
    /** 结果是否成功 */
    @JsonNotNull
    public var ok: Boolean = false,
    /** 结果描述 */
    @JsonNotNull
    public var detail: String,
    /** 全量相机信息列表 */
    @JsonNotNull
    public var cameras: UTSArray<CamInfo>,
    /** 相机权限是否已授予 */
    @JsonNotNull
    public var camGranted: Boolean = false,
    /** 可用空间 (MB) */
    @JsonNotNull
    public var storageFreeMB: Number,
    /** 总空间 (MB) */
    @JsonNotNull
    public var storageTotalMB: Number,
    /** 数据集存储根目录路径 */
    @JsonNotNull
    public var root: String
) : UTSObject()
