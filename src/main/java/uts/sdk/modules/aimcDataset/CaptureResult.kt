package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 采帧返回结果
 */
class CaptureResult (
    /** 结果是否成功 */
    @JsonNotNull
    public var ok: Boolean = false,
    /** 结果描述 */
    @JsonNotNull
    public var detail: String,
    /** 文件名 */
    @JsonNotNull
    public var file: String,
    /** 序号 */
    @JsonNotNull
    public var seq: Number,
    /** 采图 宽 */
    @JsonNotNull
    public var width: Number,
    /** 采图 高 */
    @JsonNotNull
    public var height: Number
) : UTSObject()
