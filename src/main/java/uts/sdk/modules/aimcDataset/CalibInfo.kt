package uts.sdk.modules.aimcDataset

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One calibration record. Only computed has a default (false), so rms must be given even for a
 * record that is not computed yet. resW and resH are the calibration resolution, kept apart from
 * each camera's jpegSizes.
 */
class CalibInfo(
    /** 标定记录 ID */
    @JsonNotNull
    public var id: String,
    /** 标定名称 */
    @JsonNotNull
    public var name: String,
    /** 相机 ID */
    @JsonNotNull
    public var cameraId: String,
    /** 标定分辨率宽 */
    @JsonNotNull
    public var resW: Number,
    /** 标定分辨率高 */
    @JsonNotNull
    public var resH: Number,
    /** 棋盘格内角点 宽 */
    @JsonNotNull
    public var cornersW: Number,
    /** 棋盘格内角点 高 */
    @JsonNotNull
    public var cornersH: Number,
    /** 方格边长 (mm) */
    @JsonNotNull
    public var squareMM: Number,
    /** 标定记录创建时间 */
    @JsonNotNull
    public var createdAt: String,
    /** 已采图数 */
    @JsonNotNull
    public var imageCount: Number,
    /** 已检出棋盘的图数 */
    @JsonNotNull
    public var detectedCount: Number,
    /** 是否已计算完成 */
    @JsonNotNull
    public var computed: Boolean = false,
    /** 重投影误差 RMS */
    @JsonNotNull
    public var rms: Number
) : UTSObject()
