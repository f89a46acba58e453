package uts.sdk.modules.aimcDataset

import aimc.stubs.Phone
import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatasetTest {
  @Before
  fun setUp() {
    val app = RuntimeEnvironment.getApplication()
    UTSAndroid.appContext = app
    UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    Phone.install(app, null)
  }

  @Test
  fun datasetsCreateListRenameDelete() {
    val r = datasetCreateByJs("cups", "detection", "kitchen", "0")
    assertTrue(r.detail, r.ok)
    val list = datasetListByJs()
    assertEquals(1, list.datasets.length)
    assertEquals("cups", list.datasets[0].name)
    assertTrue(datasetRenameByJs(r.id, "mugs", "office").ok)
    assertEquals("mugs", datasetListByJs().datasets[0].name)
    assertTrue(datasetDetailByJs(r.id).metaRaw.contains("\"note\":\"office\""))
    assertTrue(datasetDeleteByJs(r.id).ok)
    assertEquals(0, datasetListByJs().datasets.length)
    assertFalse(datasetDetailByJs(r.id).ok)
  }
}
