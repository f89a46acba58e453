// Robolectric (4.18.1) leaves android.graphics.YuvImage unshadowed, so its native JPEG encoder is a
// no-op that answers false. The native runtime of graphicsMode=NATIVE registers YuvImage's real
// natives; this shadow (test scope, registered in robolectric.properties) lets calls reach them.
package aimc.stubs

import android.graphics.YuvImage
import org.robolectric.annotation.Implements

@Implements(value = YuvImage::class, callNativeMethodsByDefault = true)
class NativeYuvImage
