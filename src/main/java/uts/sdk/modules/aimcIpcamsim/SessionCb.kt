/*
 * Capture-session callback that counts down its latch on either outcome; success stores the
 * session in shared captureSession and sets ok, failure sets errDetail.
 */
package uts.sdk.modules.aimcIpcamsim

import android.hardware.camera2.CameraCaptureSession

import java.util.concurrent.CountDownLatch

class SessionCb(var latch: CountDownLatch) : CameraCaptureSession.StateCallback() {
	var ok = false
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
