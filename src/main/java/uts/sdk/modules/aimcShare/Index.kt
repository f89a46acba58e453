/*
 * Shares a file at a filesystem path by turning it into a content URI and opening Android's send
 * chooser. Several FileProvider authorities built from the app package name are tried in order,
 * and the first one that yields a URI is used. Each attempt adds a line to a log, and every result
 * after the activity check returns that log in its detail. shareFileByJs passes its arguments
 * straight to shareFile.
 */
package uts.sdk.modules.aimcShare

import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc

import java.io.File

// 通过系统分享选择器分享文件
fun shareFile(path: String, mime: String): ShareResult {
  // One line per authority attempt, joined with newlines into the returned detail.
  val dbg = UTSArray<String>()
  try {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
      return ShareResult(false, "no-activity")
    }
    val pkg = act.getPackageName()
    val file = File(path)
    // 依次尝试各个 FileProvider authority，取第一个可用的
    val providerCands = _uA(pkg + ".dc.fileprovider", pkg + ".fileprovider", pkg + ".dcloud.fileprovider", "io.dcloud.FileProvider", pkg + ".provider")
    var uri: Uri? = null
    var k: Number = 0
    // Stops at the first authority that does not throw; if the third succeeds, the log holds two
    // fail lines and one ok line.
    while (k < providerCands.length && uri == null) {
      try {
        uri = FileProvider.getUriForFile(act, providerCands[k], file)
        dbg.push("URI ok: " + providerCands[k])
      } catch (e: Throwable) {
        dbg.push("URI fail[" + providerCands[k] + "]: " + e.message)
      }
      k++
    }
    // Every candidate threw, so nothing can be shared.
    if (uri == null) {
      return ShareResult(false, "no-uri\n" + dbg.join("\n"))
    }
    val intent = Intent(Intent.ACTION_SEND)
    intent.setType(mime)
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    // Lets the chosen receiving app read the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    act.startActivity(Intent.createChooser(intent, "分享文件"))
    return ShareResult(true, dbg.join("\n"))
  } catch (e: Throwable) {
    // Any other throw, including from startActivity, returns false with the message and the log so
    // far.
    return ShareResult(false, "ERR: " + e.message + "\n" + dbg.join("\n"))
  }
}

fun shareFileByJs(path: String, mime: String): ShareResult {
  return shareFile(path, mime)
}
