// Installs the phone's stand-ins (test scope) for the host example and the tests: the cameras of
// FakeCamera and the storage figures of the app's external files folder, which Robolectric reports
// as 0 unless told; they are taken from this machine's disk.
package aimc.stubs

import android.content.Context
import org.robolectric.shadows.ShadowStatFs

object Phone {
  fun install(context: Context, sceneDir: String? = System.getProperty(FakeCamera.SCENE_PROPERTY)) {
    FakeCamera.install(context, sceneDir)
    val dir = context.getExternalFilesDir(null)!!
    val block = ShadowStatFs.BLOCK_SIZE.toLong()
    ShadowStatFs.registerStats(dir, (dir.totalSpace / block).toInt(), (dir.freeSpace / block).toInt(), (dir.usableSpace / block).toInt())
  }
}
