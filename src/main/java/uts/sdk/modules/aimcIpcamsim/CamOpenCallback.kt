/*
 * Camera2 open callback that releases its latch on every outcome: success stores the device in
 * shared cameraDevice, and an error records errDetail first.
 */
package uts.sdk.modules.aimcIpcamsim

import android.hardware.camera2.CameraDevice

import java.util.concurrent.CountDownLatch

class CamOpenCallback(var latch: CountDownLatch) : CameraDevice.StateCallback() {
	override fun onOpened(camera: CameraDevice) {
		cameraDevice = camera
		latch.countDown()
	}
	/**
	 * A disconnect still counts down, so a waiter wakes without this callback setting cameraDevice
	 * or errDetail.
	 */
	override fun onDisconnected(camera: CameraDevice) {
		try { camera.close() } catch (ignored: Throwable) {}
		latch.countDown()
	}
	override fun onError(camera: CameraDevice, error: Int) {
		errDetail = "打开相机失败: code=" + error
		try { camera.close() } catch (ignored: Throwable) {}
		latch.countDown()
	}
}
