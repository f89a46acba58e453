/*
 * Handles each new ImageReader frame by stamping lastFrameAtMs; with encSurface set, the frame
 * goes to convertImageToNv12 and is closed, otherwise it replaces latestImage under imgLock.
 */
package uts.sdk.modules.aimcIpcamsim

import android.media.Image
import android.media.ImageReader

class ImgAvailCb : ImageReader.OnImageAvailableListener {
	override fun onImageAvailable(reader: ImageReader) {
		var img: Image? = null
		try { img = reader.acquireLatestImage() } catch (ignored: Throwable) {}
		if (img != null) {
			lastFrameAtMs = nowMs()
			if (encSurface != null) {
				try {
					if (convertImageToNv12(img)) snapshotPreview()
				} catch (ignored: Throwable) {}
				try { img.close() } catch (e: Throwable) {}
			} else {
				imgLock.lock()
				var old: Image? = null
				try {
					old = latestImage
					latestImage = img
				} finally {
					imgLock.unlock()
				}
				// The replaced frame is closed after unlocking, so only one pending image is held.
				if (old != null) {
					try { old.close() } catch (ignored: Throwable) {}
				}
			}
		}
	}
}
