/*
 * Holds the outcome of reading one dataset sample directory: a success flag, a message, the path,
 * raw meta text, and one line per file.
 */
package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only ok has a default, false.
 */
class DsDetail(
    /** 结果是否成功 */
    @JsonNotNull
    public var ok: Boolean = false,
    /** 结果描述 */
    @JsonNotNull
    public var detail: String,
    /** 该样本目录绝对路径 */
    @JsonNotNull
    public var dir: String,
    /** meta 原文 */
    @JsonNotNull
    public var metaRaw: String,
    /** 目录内文件，逐个一行 */
    @JsonNotNull
    public var fileLines: UTSArray<String>
) : UTSObject()
