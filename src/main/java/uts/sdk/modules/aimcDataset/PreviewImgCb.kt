/*
 * Preview frame listener that keeps just the newest frame in a shared slot guarded by imgLock, and
 * stamps lastFrameAtMs on every acquired frame.
 */
package uts.sdk.modules.aimcDataset

import android.media.Image
import android.media.ImageReader

/**
 * PreviewImgCb（文件级类）- 预览 ImageReader 回调：取最新一帧，记录帧到达时间并缓存该帧引用。
 */
open class PreviewImgCb : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        var img: Image? = null
        // An exception while acquiring is treated the same as no pending frame.
        try { img = reader.acquireLatestImage() } catch (e: Throwable) {} // 取最新一帧（丢旧）
        if (img == null) return
        // The timestamp is taken before locking and only when a frame was actually acquired.
        lastFrameAtMs = nowMs()
        imgLock.lock()
        try {
            // 持有最新帧的引用；被替换下的未取走帧立即关闭，以免读帧器的缓冲被占满
            try { latestImage?.close() } catch (e: Throwable) {}
            latestImage = img
        } finally {
            imgLock.unlock()
        }
    }
}
