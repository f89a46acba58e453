/*
 * Still-capture listener that hands one JPEG result to a waiting capture through shared fields:
 * captureLatch signals completion, captureTargetFile names the output, and captureOk, captureW,
 * captureH or captureDetail carry the outcome. The latch and target must be set before the frame
 * arrives.
 */
package uts.sdk.modules.aimcDataset

import android.media.Image
import android.media.ImageReader
import java.io.FileOutputStream

/**
 * StillImgCb（文件级类）- 拍照 ImageReader 回调：JPEG 独立成帧，直接落盘到拍照目标文件；无等待中的拍照时丢弃该帧。
 * 取数/写盘异常写 captureDetail，最后关闭帧并释放 captureLatch。
 */
open class StillImgCb : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        // Read once into a local, so the same latch instance is counted down even if the shared
        // field changes meanwhile.
        val latch = captureLatch
        // Frames with no pending capture are still acquired and closed, so they do not stay queued
        // in the reader.
        if (latch == null) { try { val stray = reader.acquireLatestImage(); stray?.close() } catch (e: Throwable) {} ; return }
        var img: Image? = null
        try { img = reader.acquireLatestImage() } catch (e: Throwable) {}
        // Returns without counting down the latch when no frame could be acquired.
        if (img == null) return
        try {
            val planes = img.planes
            // Returning here still runs the finally block, so the frame is closed and the latch
            // released.
            if (planes.isEmpty()) { captureDetail = "JPEG 帧无数据"; return }
            val buf = planes[0].buffer
            val n = buf.remaining()
            val bytes = ByteArray(n)
            buf.get(bytes)
            val outFile = captureTargetFile
            if (outFile == null) { captureDetail = "拍照目标为空"; return }
            val fos = FileOutputStream(outFile)
            try { fos.write(bytes, 0, n); fos.flush() } finally { try { fos.close() } catch (e: Throwable) {} }
            // Set only after the full write; on any earlier failure captureOk is left unchanged
            // and captureDetail holds the reason.
            captureOk = true
            captureW = img.width
            captureH = img.height
        } catch (e: Throwable) {
            captureDetail = "保存照片异常: " + e.message
        } finally {
            try { img.close() } catch (e: Throwable) {}
            latch.countDown()
        }
    }
}
