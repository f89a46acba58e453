/*
 * Tests the dataset module under Robolectric, with no scene folder and CAMERA granted. It covers
 * camera listing, preview start and stop, frame handover, the status preview JPEG, dataset
 * management and numbered still capture. Several tests read or reset the module's shared fields
 * cameraDevice, cameraHandler and latestImage directly. tearDown stops the preview so these fields
 * do not carry into the next test. File checks go through datasetDetailByJs, which returns the
 * dataset folder, its meta text and one entry per metadata line.
 */
package uts.sdk.modules.aimcDataset

import aimc.hostUp
import aimc.stubs.FakeImage
import aimc.stubs.FakeImageReader
import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.util.Base64
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DatasetTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    hostUp(null, Manifest.permission.CAMERA)
  }

  @After
  fun tearDown() {
    stopPreviewByJs()
  }

  /**
   * null sends an empty object, which exercises the missing-cameraId refusal.
   */
  private fun preview(id: String?) = startPreviewByJs(UTSJSONObject(if (id == null) emptyMap() else mapOf("cameraId" to id)))

  @Test
  fun capabilitiesListCamerasLensesPermissionAndStorage() {
    val caps = getCapabilitiesByJs()
    assertTrue(caps.ok)
    // Physical lenses 2 and 3 are expected to be listed right after camera 0 and before camera 1.
    assertEquals(listOf("0", "2", "3", "1"), caps.cameras.map { it.id })
    assertEquals(listOf(false, true, true, false), caps.cameras.map { it.physical })
    assertEquals(listOf("1920x1080", "1280x720", "640x480"), caps.cameras[0].jpegSizes.toList())
    assertEquals(9.0, caps.cameras[2].focalMM.toDouble(), 0.0)
    assertTrue(caps.camGranted)
    assertTrue(caps.storageTotalMB.toDouble() > 0 && caps.storageFreeMB.toDouble() > 0)
    assertTrue(caps.root.endsWith("/datasets"))
  }

  @Test
  fun previewStartsWithNearestSizesAndRefusesMistakes() {
    assertEquals("缺少 cameraId", preview(null).detail)
    assertEquals("摄像头不存在: 7", preview("7").detail)
    // The missing-id and unknown-id refusals come before the permission check. The permission is
    // granted again before the real start.
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    assertEquals("未授予相机权限", preview("0").detail)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val r = preview("0")
    assertTrue(r.detail, r.ok)
    // detail names the chosen preview size and then the still size.
    assertEquals("640x480 / 拍照 1920x1080", r.detail)
    // A second start while the camera is open is refused even for another camera. Stop can be
    // called twice and reports ok both times.
    assertEquals("相机已开启，请先停止", preview("1").detail)
    assertTrue(stopPreviewByJs().ok)
    assertTrue(stopPreviewByJs().ok)
    assertEquals("idle", getStatusByJs().state)
  }

  @Test
  fun aCameraErrorClosesTheDeviceAndForgetsIt() {
    assertTrue(preview("0").ok)
    // onError is invoked on the callback the device holds. Idling the camera looper runs the
    // module's handling, which must close the device, so createCaptureRequest throws, and clear
    // cameraDevice.
    val dev = cameraDevice!!
    ReflectionHelpers.getField<CameraDevice.StateCallback>(dev, "mDeviceCallback").onError(dev, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
    shadowOf(cameraHandler!!.looper).idle() // the error reaches the callback on the camera thread
    assertNull(cameraDevice)
    assertThrows(IllegalStateException::class.java) { dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
  }

  @Test
  fun aPreviewFrameThatIsNotTakenIsClosedWhenANewerOneArrives() {
    // as startPreview registers it: the reader holds at most 3 images
    val reader = ImageReader.newInstance(64, 48, ImageFormat.YUV_420_888, 3)
    // Four frames are delivered to one reader, and afterwards only the newest should be held in
    // latestImage.
    reader.setOnImageAvailableListener(PreviewImgCb(), null)
    // 64 * 48 * 3 / 2 = 4608 bytes: a full Y plane plus quarter-size U and V planes.
    val frames = List(4) { FakeImage.yuv(ByteArray(64 * 48 * 3 / 2), 64, 48) }
    for (f in frames) Shadow.extract<FakeImageReader>(reader).deliver(f)
    assertSame(frames[3], latestImage)
    // latestImage is shared module state, so it is cleared before the reader closes and the next
    // test begins.
    latestImage = null
    reader.close()
  }

  @Test
  fun statusCarriesTheNewestPreviewJpeg() {
    assertTrue(preview("1").ok)
    var st = getStatusByJs()
    val until = System.currentTimeMillis() + 5000
    // Preview frames arrive on the camera thread, so the status is polled for up to 5 s until it
    // carries a JPEG.
    while (st.preview.isEmpty() && System.currentTimeMillis() < until) {
      Thread.sleep(50)
      st = getStatusByJs()
    }
    assertEquals("previewing", st.state)
    // Camera 1 previews at 640x480 and takes stills at 1920x1080.
    assertEquals(listOf(640, 480, 1920, 1080), listOf(st.curWidth, st.curHeight, st.stillWidth, st.stillHeight))
    // preview is base64 text of a JPEG, so it is decoded twice before its size is read.
    val jpeg = Base64.decode(st.preview, Base64.DEFAULT)
    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    // In the white-bar check below, the pixel is ARGB and "and 0xff" keeps its blue byte; above
    // 200 means near white.
    assertEquals(640, bmp.width)
    // the generated pattern starts with a white bar
    assertTrue(bmp.getPixel(10, 10) and 0xff > 200)
  }

  @Test
  fun datasetsCreateListRenameDelete() {
    // Arguments are the name, the type, the note and the camera id.
    val r = datasetCreateByJs("cups", "detection", "kitchen", "0")
    assertTrue(r.detail, r.ok)
    val list = datasetListByJs()
    assertEquals(1, list.datasets.length)
    assertEquals("cups", list.datasets[0].name)
    assertTrue(datasetRenameByJs(r.id, "mugs", "office").ok)
    assertEquals("mugs", datasetListByJs().datasets[0].name)
    // Rename also replaces the note, and metaRaw shows the stored value.
    assertTrue(datasetDetailByJs(r.id).metaRaw.contains("\"note\":\"office\""))
    assertTrue(datasetDeleteByJs(r.id).ok)
    assertEquals(0, datasetListByJs().datasets.length)
    // After delete, datasetDetailByJs fails for that id.
    assertFalse(datasetDetailByJs(r.id).ok)
  }

  @Test
  fun datasetMistakesAreRefused() {
    // A name that is blank after trimming is refused. The type must be one the module supports, as
    // detection, video and segmentation are here.
    assertEquals("数据集名称不能为空", datasetCreateByJs(" ", "detection", "", "0").detail)
    assertEquals("不支持的数据集类型", datasetCreateByJs("a", "photos", "", "0").detail)
    assertTrue(datasetCreateByJs("a \"b\"", "video", "", "0").ok)
    // Names must be unique across all types: the same name with another type is refused, while a
    // new name with that type is accepted.
    assertEquals("已存在同名数据集", datasetCreateByJs("a \"b\"", "segmentation", "", "0").detail)
    assertTrue(datasetCreateByJs("a", "segmentation", "", "0").ok)
    assertEquals("数据集不存在", datasetDeleteByJs("ds_none").detail)
    assertEquals("数据集不存在", datasetRenameByJs("ds_none", "x", "").detail)
    // ids that could leave the datasets folder are refused before any file is touched
    for (bad in listOf("", "..", "../x", "a/b", "a.b")) assertFalse(bad, validDsId(bad))
    // Letters, digits, underscores and a dash make up an accepted id.
    assertTrue(validDsId("ds_20261216_063555-5442"))
  }

  @Test
  fun namesAndNotesWithQuotesAndBackslashesRoundTrip() {
    // Quotes, backslashes and a trailing backslash must survive storage and come back unchanged.
    val name = "he said \"hi\" \\ C:\\x\\"
    val note = "tab\there \"q\""
    val r = datasetCreateByJs(name, "detection", note, "0")
    val ds = datasetListByJs().datasets[0]
    assertEquals(name, ds.name)
    // The tab in the note comes back as a space, while the quotes are kept.
    assertEquals("tab here \"q\"", ds.note)
    // strField reads the name straight out of the stored meta text and must undo its escaping.
    assertEquals(name, strField(datasetDetailByJs(r.id).metaRaw, "name"))
  }

  @Test
  fun capturePhotoSavesNumberedStillsWithMetadata() {
    val ds = datasetCreateByJs("cups", "detection", "", "0").id
    // Capture needs an open camera, and the check happens before anything is written.
    assertEquals("相机未开启", capturePhotoByJs(ds).detail)
    assertTrue(preview("0").ok)
    val c1 = capturePhotoByJs(ds)
    val c2 = capturePhotoByJs(ds)
    assertTrue(c1.detail, c1.ok)
    // Files are named images/img_ + a five-digit sequence + _ + a number. The sequence runs 1, 2
    // within one preview.
    assertTrue(c1.file.matches(Regex("images/img_00001_\\d+\\.jpg")))
    assertTrue(c2.file.startsWith("images/img_00002_"))
    assertEquals(listOf(1920, 1080), listOf(c1.width, c1.height))
    val detail = datasetDetailByJs(ds)
    val f = File(detail.dir, c1.file)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, bounds)
    assertEquals(1920, bounds.outWidth)
    assertEquals(2, detail.fileLines.length)
    assertTrue(detail.fileLines[0].contains("\"file\":\"" + c1.file + "\""))
    // The metadata line records the written file's byte size, the camera id and the sequence
    // number.
    assertTrue(detail.fileLines[0].contains("\"size\":" + f.length() + ",\"cameraId\":\"0\",\"seq\":1}"))
    assertEquals(2, getStatusByJs().seq)
    assertEquals("数据集不存在: nope", capturePhotoByJs("nope").detail)
  }

  @Test
  fun sequenceGoesOnFromTheFolderAcrossRestarts() {
    val ds = datasetCreateByJs("cups", "detection", "", "0").id
    // With img_00041 already in images/, the next capture is 42, so numbering continues from the
    // highest number in the folder.
    File(datasetDetailByJs(ds).dir, "images/img_00041_1.jpg").writeText("x")
    assertTrue(preview("0").ok)
    assertEquals(42, capturePhotoByJs(ds).seq)
    stopPreviewByJs()
    assertTrue(preview("1").ok)
    // A new preview resets the status counter to 0, yet the next file is 43 because its number
    // comes from the folder.
    assertEquals(0, getStatusByJs().seq)
    assertTrue(capturePhotoByJs(ds).file.startsWith("images/img_00043_"))
  }
}
