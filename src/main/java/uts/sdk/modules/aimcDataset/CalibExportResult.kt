/*
 * Reports one calibration export: whether it worked, a message, and the exported file path, with
 * ok defaulting to false.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class CalibExportResult(
    /** 结果是否成功 */
    @JsonNotNull
    public var ok: Boolean = false,
    /** 结果描述 */
    @JsonNotNull
    public var detail: String,
    /** 导出文件路径 */
    @JsonNotNull
    public var path: String
) : UTSObject()
