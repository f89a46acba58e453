/*
 * Robolectric tests for shareFileByJs, which returns an ok flag and a newline-separated detail
 * log. A file under the external files folder must go out as a chooser that wraps an ACTION_SEND
 * intent with a FileProvider content URI and a read grant. A path that no provider covers must
 * give "no-uri" and start nothing, and a null uniActivity must give "no-activity". setUp runs
 * before each test: it calls hostUp(null) and empties the provider's root cache.
 */
package uts.sdk.modules.aimcShare

import aimc.hostUp
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    hostUp(null)
    // FileProvider caches its roots per authority, and each test has its own files folder
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
  }

  @Test
  fun sharesAFileThroughTheChooser() {
    val f = File(app.getExternalFilesDir(null), "export/calib.json")
    f.parentFile!!.mkdirs()
    f.writeText("{}")
    val r = shareFileByJs(f.absolutePath, "application/json")
    // The detail is also the failure message, so a failed share prints its log of attempts.
    assertTrue(r.detail, r.ok)
    assertTrue(r.detail.contains("URI ok: uts.sdk.modules.aimc.dc.fileprovider"))
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("application/json", send.type)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The path after the authority is the file's path below getExternalFilesDir, under the root
    // name external_files, which gives export/calib.json here.
    assertEquals("content://uts.sdk.modules.aimc.dc.fileprovider/external_files/export/calib.json", uri.toString())
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun refusesWhatNoProviderCoversOrWithoutAnActivity() {
    val r = shareFileByJs("/etc/hostname", "text/plain")
    assertFalse(r.ok)
    val lines = r.detail.split("\n")
    assertEquals("no-uri", lines[0])
    // every candidate authority was tried and logged
    assertEquals(6, lines.size)
    assertTrue(lines[1].startsWith("URI fail[uts.sdk.modules.aimc.dc.fileprovider]"))
    assertNull(shadowOf(app).nextStartedActivity)

    UTSAndroid.uniActivity = null
    // The detail is only the code, with no authority log lines after it.
    assertEquals("no-activity", shareFileByJs("/etc/hostname", "text/plain").detail)
  }
}
