/*
 * Camera open callback that records the outcome in shared state and releases a latch so that a
 * blocked caller can continue.
 */
package uts.sdk.modules.aimcDataset

import android.hardware.camera2.CameraDevice
import java.util.concurrent.CountDownLatch

open class OpenCb (var latch: CountDownLatch) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        cameraDevice = camera
        // Each of the three callbacks counts down once, so a waiter is released whichever outcome
        // arrives.
        latch.countDown()
    }
    /**
     * Disconnect and error both close and clear the device, so a null cameraDevice after the latch
     * means opening failed; only onError sets errDetail.
     */
    override fun onDisconnected(camera: CameraDevice) {
        try { camera.close() } catch (e: Throwable) {}
        cameraDevice = null
        latch.countDown()
    }
    override fun onError(camera: CameraDevice, error: Int) {
        errDetail = "打开相机失败: code=" + error
        try { camera.close() } catch (e: Throwable) {}
        cameraDevice = null
        latch.countDown()
    }
}
