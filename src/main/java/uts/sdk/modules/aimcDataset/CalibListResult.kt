package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 标定列表返回结果
 */
class CalibListResult (
    /** 结果是否成功 */
    @JsonNotNull
    public var ok: Boolean = false,
    /** 结果描述 */
    @JsonNotNull
    public var detail: String,
    /** 所有标定记录 */
    @JsonNotNull
    public var calibs: UTSArray<CalibInfo>,
    /** 标定根目录绝对路径 */
    @JsonNotNull
    public var root: String
) : UTSObject()
