/*
 * Holds the outcome of reading one calibration directory: a success flag, a message, the directory
 * path, raw header and result text, and a file listing.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only ok has a default, so leaving it out means a failed result.
 */
class CalibDetail (
    /** 结果是否成功 */
    @JsonNotNull
    public var ok: Boolean = false,
    /** 结果描述 */
    @JsonNotNull
    public var detail: String,
    /** 该标定目录绝对路径 */
    @JsonNotNull
    public var dir: String,
    /** header 原文 */
    @JsonNotNull
    public var headerRaw: String,
    /** 目录内文件，逐个一行 */
    @JsonNotNull
    public var fileLines: UTSArray<String>,
    /** result 原文 */
    @JsonNotNull
    public var resultRaw: String
) : UTSObject()
