/*
 * Tests the calibration module through its ByJs entry points under Robolectric. The scene given to
 * the phone is six chessboard views, which the companion object renders once. Each test begins in
 * hostUp with that folder and CAMERA granted. tearDown stops any preview and leaves any open
 * session, so one test's state does not reach the next. The helpers build on each other:
 * photographed opens a preview and a 9x6, 25 mm session, captures n stills and waits for n
 * detection lines. computed then runs the solve and waits for it to end at 100 percent. Detection
 * and compute finish on other threads, so every result is read by polling with waitFor.
 */
package uts.sdk.modules.aimcDataset

import aimc.hostUp
import android.Manifest
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint2f
import org.opencv.core.MatOfPoint3f
import org.opencv.core.Point
import org.opencv.core.Point3
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    // views is lazy and held in the companion object, so only the first setUp renders the board
    // images and every later test reuses that folder.
    hostUp(views.path, Manifest.permission.CAMERA)
  }

  @After
  fun tearDown() {
    // Both calls run whatever state the test ended in, and their results are ignored, since a test
    // may never have opened a preview or a session.
    stopPreviewByJs()
    calibLeaveByJs()
  }

  /**
   * Checks ok, then sleeps 50 ms, and fails with the given label once 20 s have passed. A
   * condition already true on the first check returns at once without sleeping.
   */
  private fun waitFor(what: String, ok: () -> Boolean) {
    val until = System.currentTimeMillis() + 20000
    while (!ok()) {
      assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
      Thread.sleep(50)
    }
  }

  /**
   * Each fileLines entry is one metadata line written for a processed image, so counting them is
   * how the tests see that detection has caught up.
   */
  private fun detections(sid: String) = calibDetailByJs(sid).fileLines.toList()

  /** A session with n views photographed, each detected by the worker. */
  private fun photographed(n: Int): String {
    // 9, 6 and 25 match the board the views were drawn with: 9x6 inner corners and 25 mm squares.
    assertTrue(startPreviewByJs(UTSJSONObject(mapOf("cameraId" to "0"))).ok)
    val sid = calibStartByJs("0", 9, 6, 25).id
    // Each capture returns before its image is detected. The lines appear later, which is why the
    // count is polled instead of read once.
    repeat(n) { assertTrue(calibCaptureByJs(sid).ok) }
    waitFor("detections") { detections(sid).size == n }
    return sid
  }

  /**
   * Three valid views are refused by compute (see computeRefusesFewViewsAndCanBeCancelled), so
   * callers pass 4 or more.
   */
  private fun computed(n: Int): String {
    val sid = photographed(n)
    assertTrue(calibComputeByJs(sid).ok)
    // calibComputeByJs only starts the job. Progress 100 after calibComputing clears tells a
    // finished solve apart from a refused or cancelled one.
    waitFor("compute") { !getStatusByJs().calibComputing }
    assertEquals(100, getStatusByJs().calibProgress)
    return sid
  }

  @Test
  fun sessionsStartListRenameLeaveResumeDelete() {
    // The list entry carries the board numbers, a default name with a fixed prefix and computed =
    // false. The header line stores the same three numbers as JSON.
    val sid = calibStartByJs("0", 9, 6, 25).id
    val info = calibListByJs().calibs[0]
    assertEquals(sid, info.id)
    assertTrue(info.name.startsWith("标定 "))
    assertEquals(listOf(9, 6, 25), listOf(info.cornersW, info.cornersH, info.squareMM))
    assertFalse(info.computed)
    assertTrue(calibDetailByJs(sid).headerRaw.contains("\"cornersW\":9,\"cornersH\":6,\"squareMM\":25"))
    assertTrue(calibRenameByJs(sid, "desk board").ok)
    assertEquals("desk board", calibListByJs().calibs[0].name)
    // Leaving and then resuming by id shows that a closed session can be reopened. Deleting it
    // must then leave the list empty.
    assertTrue(calibLeaveByJs().ok)
    assertTrue(calibResumeByJs(sid).ok)
    assertTrue(calibDeleteSessionByJs(sid).ok)
    assertEquals(0, calibListByJs().calibs.length)
  }

  @Test
  fun sessionMistakesAreRefused() {
    // Corner counts of 2 and 17 fall outside 3..16. A square size of 0 or NaN gets the same
    // refusal, so NaN must not slip past the size check.
    assertEquals("内角点数范围 3~16", calibStartByJs("0", 2, 6, 25).detail)
    assertEquals("内角点数范围 3~16", calibStartByJs("0", 9, 17, 25).detail)
    assertEquals("方格边长需大于 0", calibStartByJs("0", 9, 6, 0).detail)
    assertEquals("方格边长需大于 0", calibStartByJs("0", 9, 6, Double.NaN).detail)
    assertEquals("标定会话不存在", calibResumeByJs("cb_none").detail)
    assertEquals("名称不能为空", calibRenameByJs("cb_none", " ").detail)
    // An id that walks into a sibling folder is treated as an unknown session. The empty list
    // afterwards shows nothing was created or removed.
    assertEquals("标定会话不存在", calibDeleteSessionByJs("../datasets").detail)
    assertEquals(0, calibListByJs().calibs.length)
  }

  @Test
  fun captureQueuesDetectionAndRemoveTakesAnImageOut() {
    val sid = photographed(2)
    val lines = detections(sid)
    // Every view is 1920x1080 and shows the whole board, so both captures are expected to be
    // detected with that size.
    assertTrue(lines.all { it.contains("\"detected\":1,\"w\":1920,\"h\":1080}") })
    assertEquals(listOf(2, 2), getStatusByJs().let { listOf(it.calibTotal, it.calibDetected) })
    // The file name is cut out of the line's JSON text. It is a path relative to the session
    // folder, such as images/<name>.jpg.
    val file = lines[0].substringAfter("\"file\":\"").substringBefore("\"")
    // Removing an image deletes both the file and its metadata line, and the status counters drop
    // from 2 to 1.
    assertTrue(calibRemoveImageByJs(sid, file).ok)
    assertFalse(File(calibDetailByJs(sid).dir, file).exists())
    assertEquals(1, detections(sid).size)
    assertEquals(listOf(1, 1), getStatusByJs().let { listOf(it.calibTotal, it.calibDetected) })
    // A path that climbs out of the session folder is refused with the same message, whether the
    // climb is direct or comes after an images/ prefix.
    assertEquals("文件路径无效", calibRemoveImageByJs(sid, "../../datasets").detail)
    assertEquals("文件路径无效", calibRemoveImageByJs(sid, "images/../../x").detail)
  }

  @Test
  fun resumeQueuesOnlyImagesTheMetadataDoesNotKnow() {
    // Two images are copied in by hand and only the first gets a metadata line. This leaves a
    // session with one image still unprocessed.
    val sid = calibStartByJs("0", 9, 6, 25).id
    val images = File(calibDetailByJs(sid).dir, "images")
    File(views, "v0.jpg").copyTo(File(images, "img_00001_1.jpg"))
    File(views, "v1.jpg").copyTo(File(images, "img_00002_2.jpg"))
    appendLine(File(images.parentFile, "metadata.jsonl"), "{\"file\":\"images/img_00001_1.jpg\",\"detected\":1,\"w\":1920,\"h\":1080}")
    calibLeaveByJs()
    // calibTotal counts both files, but only the image missing from the metadata should be queued.
    // The known line stays single and the new line is appended after it.
    assertTrue(calibResumeByJs(sid).ok)
    assertEquals(2, getStatusByJs().calibTotal)
    waitFor("detection") { detections(sid).size == 2 }
    assertEquals(1, detections(sid).count { it.contains("img_00001_1.jpg") })
    assertTrue(detections(sid)[1].startsWith("{\"file\":\"images/img_00002_2.jpg\",\"detected\":1"))
  }

  @Test
  fun liveHintTurnsTrueWhileTheBoardIsInView() {
    // The preview runs with no session at first, and the hint must stay false while no board
    // search is active.
    assertTrue(startPreviewByJs(UTSJSONObject(mapOf("cameraId" to "0"))).ok)
    Thread.sleep(1600) // a hint is dropped once it is 1.5 s old
    assertFalse(getStatusByJs().calibHint)
    // Starting a session turns on the board check for preview frames, so the hint becomes true.
    // After leaving, the last hint ages out and the flag goes false again.
    calibStartByJs("0", 9, 6, 25)
    waitFor("hint") { getStatusByJs().calibHint }
    calibLeaveByJs()
    waitFor("hint off") { !getStatusByJs().calibHint }
  }

  @Test
  fun computeWritesTheCameraMatrixDistortionRmsAndViews() {
    // Six views use the full set of poses drawn in views.
    val sid = computed(6)
    assertTrue(getStatusByJs().calibMsg.startsWith("完成：RMS="))
    val result = calibDetailByJs(sid).resultRaw
    // The first number after "camera_matrix":[[ is the [0][0] entry, fx. The views were projected
    // with f = 1400, so it must land within 20 px of that.
    val fx = result.substringAfter("\"camera_matrix\":[[").substringBefore(",").toDouble()
    assertEquals(1400.0, fx, 20.0)
    assertTrue(numField(result, "rms_reproj_px").toDouble() < 2)
    assertTrue(result.contains("\"inner_corners\":[9,6],\"square_size_mm\":25}"))
    // One rvec/tvec pair is written per view, six here, each with rvec first.
    assertEquals(6, Regex("\"rvec\":\\[[^]]+],\"tvec\":\\[").findAll(result).count())
    assertTrue(calibListByJs().calibs[0].computed)
  }

  @Test
  fun computeRefusesFewViewsAndCanBeCancelled() {
    // Cancelling with no job running is refused.
    assertEquals("没有进行中的计算", calibCancelComputeByJs().detail)
    val sid = calibStartByJs("0", 9, 6, 25).id
    val images = File(calibDetailByJs(sid).dir, "images")
    // The three images get no metadata lines. The 3/3 in the expected message shows compute
    // detected all three itself, found them valid, and still judged them too few, so no
    // result.json is written.
    for (i in 0 until 3) File(views, "v$i.jpg").copyTo(File(images, "img_0000${i + 1}_1.jpg"))
    assertTrue(calibComputeByJs(sid).ok)
    waitFor("compute") { !getStatusByJs().calibComputing }
    assertEquals("有效图片不足（3/3），请补拍", getStatusByJs().calibMsg)
    assertFalse(File(images.parentFile, "result.json").exists())

    // The second job is still running when the duplicate start is refused and the cancel arrives.
    // It must end as cancelled and leave no result file.
    assertTrue(calibComputeByJs(sid).ok)
    assertEquals("已有标定计算进行中", calibComputeByJs(sid).detail)
    assertTrue(calibCancelComputeByJs().ok)
    waitFor("cancel") { !getStatusByJs().calibComputing }
    assertEquals("已取消", getStatusByJs().calibMsg)
    assertFalse(File(images.parentFile, "result.json").exists())
  }

  @Test
  fun linkCopiesTheResultIntoADatasetAndNotesAMismatch() {
    // A dataset can link only a computed session. The early session is refused before any solve
    // has run.
    val ds = datasetCreateByJs("cups", "detection", "", "0").id
    val early = calibStartByJs("0", 9, 6, 25).id
    assertEquals("该标定尚未完成计算", datasetLinkCalibByJs(ds, early).detail)
    val sid = computed(4)
    assertTrue(datasetLinkCalibByJs(ds, sid).ok)
    val detail = datasetDetailByJs(ds)
    // The dataset's calibration.json must hold exactly the session's result text.
    assertEquals(calibDetailByJs(sid).resultRaw, File(detail.dir, "calibration.json").readText())
    // The link line and the mismatch warning are appended to the dataset's metadata in call order,
    // holding the session id and both sizes exactly as passed.
    assertTrue(calibMismatchNoteByJs(ds, "1920x1080", "1280x720").ok)
    assertEquals(listOf(
      "{\"link\":\"calibration\",\"calibId\":\"$sid\",\"file\":\"calibration.json\"}",
      "{\"warn\":\"calib_mismatch\",\"expected\":\"1920x1080\",\"got\":\"1280x720\"}"), datasetDetailByJs(ds).fileLines.toList())
    assertEquals("数据集不存在", calibMismatchNoteByJs("ds_none", "a", "b").detail)
  }

  @Test
  fun exportWritesTheResultUnderTheSessionName() {
    val early = calibStartByJs("0", 9, 6, 25).id
    // Export refuses a session that has not been computed.
    assertEquals("该档案尚未完成计算，无法导出", calibExportResultByJs(early).detail)
    val sid = computed(4)
    // The name holds a slash, a colon and a space. The expected desk_board_ 1.json shows the slash
    // and the colon each become an underscore while the space stays.
    calibRenameByJs(sid, "desk/board: 1")
    val out = calibExportResultByJs(sid)
    // out.detail is the failure message, so a refused export shows its reason.
    assertTrue(out.detail, out.ok)
    assertTrue(out.path.endsWith("/export/desk_board_ 1.json"))
    assertEquals(calibDetailByJs(sid).resultRaw, File(out.path).readText())
  }

  @Test
  fun fileNamesAndNumberFields() {
    // Each of / \ : * ? " < > | becomes one underscore and so does a tab. An empty name falls back
    // to a fixed default, and 40 characters are cut to 30.
    assertEquals("a_b_c_d_e_f_g_h_i_j", sanitizeFileName("a/b\\c:d*e?f\"g<h>i|j"))
    assertEquals("tab_x", sanitizeFileName("tab\tx"))
    assertEquals("标定结果", sanitizeFileName(""))
    assertEquals("x".repeat(30), sanitizeFileName("x".repeat(40)))
    // numField reads a bare JSON number with sign, decimals or exponent. A quoted value and a
    // missing key both give 0.
    val line = "{\"rms_reproj_px\":0.42,\"k\":-1.5e-3,\"n\":12,\"s\":\"7\"}"
    assertEquals(0.42, numField(line, "rms_reproj_px").toDouble(), 0.0)
    assertEquals(-0.0015, numField(line, "k").toDouble(), 0.0)
    assertEquals(12, numField(line, "n").toInt())
    assertEquals(0, numField(line, "s").toInt())
    assertEquals(0, numField(line, "missing").toInt())
  }

  companion object {
    /** Six views of a chessboard of 9x6 inner corners, 25 mm squares, through a pinhole camera of
     *  f = 1400 px at 1920x1080, drawn and warped with OpenCV. */
    val views: File by lazy {
      check(cvReady())
      val dir = Files.createTempDirectory("board").toFile()
      // Squares are 80 px. 10x7 squares give 9x6 inner corners, and with a 100 px white margin on
      // every side the image is 1000 wide by 760 high.
      val sq = 80
      val board = Mat(7 * sq + 200, 10 * sq + 200, CvType.CV_8UC1, Scalar(255.0))
      // Squares where row + column is even are filled black. The far corner is inclusive, so 99 +
      // (c + 1) * 80 stops one pixel short of the next square.
      for (r in 0 until 7) for (c in 0 until 10) if ((r + c) % 2 == 0) {
        Imgproc.rectangle(board, Point(100.0 + c * sq, 100.0 + r * sq), Point(99.0 + (c + 1) * sq, 99.0 + (r + 1) * sq), Scalar(0.0), -1)
      }
      val w = board.cols().toDouble()
      val h = board.rows().toDouble()
      // At 25 mm per 80 px, one board pixel is 0.3125 mm, so the 1000x760 image spans 312.5 x
      // 237.5 mm.
      val mm = 25.0 / sq
      val k = Mat(3, 3, CvType.CV_64F)
      // Pinhole matrix with fx = fy = 1400 and the principal point at 960, 540, the centre of
      // 1920x1080.
      k.put(0, 0, 1400.0, 0.0, 960.0, 0.0, 1400.0, 540.0, 0.0, 0.0, 1.0)
      // The four corners of the board image on the z = 0 plane, centred on the origin, in mm.
      val plane = MatOfPoint3f(Point3(-w / 2 * mm, -h / 2 * mm, 0.0), Point3(w / 2 * mm, -h / 2 * mm, 0.0),
        Point3(w / 2 * mm, h / 2 * mm, 0.0), Point3(-w / 2 * mm, h / 2 * mm, 0.0))
      // The same four corners in board pixels, paired with their projections to build the
      // homography.
      val src = MatOfPoint2f(Point(0.0, 0.0), Point(w, 0.0), Point(w, h), Point(0.0, h))
      // Each pair is a rotation about x and y in radians. The z rotation grows by 0.05 rad per
      // view, and every view sits 520 mm in front of the camera with no lens distortion.
      val poses = listOf(0.0 to 0.0, 0.35 to 0.05, -0.35 to 0.09, 0.02 to 0.44, 0.09 to -0.44, 0.26 to 0.26)
      for ((i, p) in poses.withIndex()) {
        val dst = MatOfPoint2f()
        // projectPoints gives where the four plane corners land in the image, forming the quad
        // that the flat board is warped onto.
        Calib3d.projectPoints(plane, MatOfDouble(p.first, p.second, 0.05 * i), MatOfDouble(0.0, 0.0, 520.0), k, MatOfDouble(), dst)
        val view = Mat()
        // Pixels outside the quad are filled with white, so the board sits on a white field like
        // its own margin.
        Imgproc.warpPerspective(board, view, Imgproc.getPerspectiveTransform(src, dst), Size(1920.0, 1080.0),
          Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar(255.0))
        Imgcodecs.imwrite(File(dir, "v$i.jpg").path, view)
      }
      dir
    }
  }
}
