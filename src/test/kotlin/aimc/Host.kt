/*
 * Sets up the Robolectric app before a module test. It puts the application and a started Activity
 * on UTSAndroid, grants the listed permissions and calls Phone.install with the scene folder.
 */
package aimc

import aimc.stubs.Phone
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app runtime and its user do before a module is called: the app's context and a running
 *  Activity handed to UTSAndroid, the given permissions granted, the phone's stand-ins installed. */
fun hostUp(sceneDir: String?, vararg granted: String) {
  val app = RuntimeEnvironment.getApplication()
  UTSAndroid.appContext = app
  UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
  shadowOf(app).grantPermissions(*granted)
  Phone.install(app, sceneDir)
}
