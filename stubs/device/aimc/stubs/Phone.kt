// Installs the phone's stand-ins (test scope) for the host example and the tests: the cameras of
// FakeCamera, the H.264 encoder of FakeAvcEncoder, a microphone that, like a real one, hands out
// (silent) samples no faster than its sample rate (Robolectric's AudioRecord answers every read at
// once), and the storage figures of the app's external files folder, which Robolectric reports as
// 0 unless told; they are taken from this machine's disk.
package aimc.stubs

import android.content.Context
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs

object Phone {
  fun install(context: Context, sceneDir: String? = System.getProperty(FakeCamera.SCENE_PROPERTY)) {
    FakeCamera.install(context, sceneDir)
    FakeAvcEncoder.install()
    ShadowAudioRecord.setSourceProvider { rec ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
          // Waits as long as the bytes would take to record, counting two bytes per sample: 3200
          // bytes at 16000 Hz mono is 100 ms.
          Thread.sleep(sizeInBytes * 1000L / (2L * rec.sampleRate * rec.channelCount))
          audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
          return sizeInBytes
        }
      }
    }
    val dir = context.getExternalFilesDir(null)!!
    val block = ShadowStatFs.BLOCK_SIZE.toLong()
    ShadowStatFs.registerStats(dir, (dir.totalSpace / block).toInt(), (dir.freeSpace / block).toInt(), (dir.usableSpace / block).toInt())
  }
}
