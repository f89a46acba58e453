/*
 * Capture session callback that publishes the configured session and sets ok before releasing the
 * latch; on failure only errDetail is set.
 */
package uts.sdk.modules.aimcDataset

import android.hardware.camera2.CameraCaptureSession
import java.util.concurrent.CountDownLatch

open class SessionCb (var latch: CountDownLatch) : CameraCaptureSession.StateCallback() {
	/**
	 * Read after the latch to tell success from failure, since both paths count down.
	 */
	var ok: Boolean = false
    override fun onConfigured(session: CameraCaptureSession) {
        captureSession = session
        ok = true
        latch.countDown()
    }
    override fun onConfigureFailed(session: CameraCaptureSession) {
        errDetail = "相机会话配置失败"
        latch.countDown()
    }
}
