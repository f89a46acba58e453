// The host example: it plays the app runtime that loads the three plug-ins, under Robolectric.
// It brings up an Activity and hands it to UTSAndroid, grants the camera and microphone
// permissions as a user would, installs the device stand-ins of stubs/device, then runs a file of
// calls, one a line:
//   <module>.<function> <JSON array of arguments>    e.g.  aimcDataset.datasetListByJs []
//   sleep <ms>                                       (outside clients may use the servers meanwhile)
//   <name> = <module>.<function> <JSON array>        (keeps the result; $<name>.<field> gives a field)
// where $FILES stands for the app's external files folder (datasets/, calibrations/, export/).
// It calls uts.sdk.modules.<module>.IndexKt.<function> (JSON objects become UTSJSONObject), prints
// the result as JSON, then any activity or service that the call asked the system to start (a
// service is then created and started, and destroyed when it is stopped, as the system does).
// Start:  mvn -q test -Dtest=HostExample -Daimc.calls=<calls file> [-Daimc.scene=<image folder>]
package aimc.example

import aimc.stubs.Phone
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The Robolectric runner supplies the Android framework on the JVM, so the Application, Activity
 * and shadows below work in a plain test.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    UTSAndroid.appContext = app
    // setup() drives the Activity through create, start and resume before it is handed over.
    UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    Phone.install(app)
    val calls = File(System.getProperty("aimc.calls") ?: "example/calls.txt")
    val files = app.getExternalFilesDir(null)!!.absolutePath
    val kept = HashMap<String, JSONObject>()
    for (raw in calls.readLines()) {
      // $FILES is replaced first, then $name.field. A token whose name or field is not kept stays
      // as written. For example, "$cam.port" stays literal until a result has been kept as cam.
      var line = raw.trim().replace("\$FILES", files)
      line = Regex("\\$(\\w+)\\.(\\w+)").replace(line) { m -> kept[m.groupValues[1]]?.opt(m.groupValues[2])?.toString() ?: m.value }
      // Substitution runs before this test, so comment lines are substituted too, then skipped.
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      // For "cam = aimcIpcamsim.start [{}]", group 1 is "cam" and group 2 is the call text. A line
      // starting with "sleep " is handled before this match is used.
      val assign = Regex("^(\\w+)\\s*=\\s*(.+)$").find(line)
      if (line.startsWith("sleep ")) {
        Thread.sleep(line.substring(6).trim().toLong())
      } else {
        val out = call(assign?.groupValues?.get(2) ?: line)
        // A kept result has to be a JSON object. JSONObject throws on an array or a plain value.
        if (assign != null) kept[assign.groupValues[1]] = JSONObject(out)
        println(out)
      }
      // The main looper is drained, so work posted by the call runs before started components are
      // collected.
      shadowOf(Looper.getMainLooper()).idle()
      printStarted(app)
    }
  }

  /**
   * Service controllers are kept by class name until the matching stop destroys them.
   */
  private val services = HashMap<String, ServiceController<Service>>()

  private fun call(line: String): String {
    val sp = line.indexOf(' ')
    // The module is the text before the first dot and the function the text after it. Missing
    // arguments default to an empty array.
    val name = if (sp < 0) line else line.substring(0, sp)
    return try {
      val args = JSONArray(if (sp < 0) "[]" else line.substring(sp + 1))
      val cls = Class.forName("uts.sdk.modules." + name.substringBefore('.') + ".IndexKt")
      // A method is matched by name and argument count only. Among overloads of equal count the
      // first one listed wins.
      val m = cls.methods.firstOrNull { it.name == name.substringAfter('.') && it.parameterCount == args.length() }
        ?: return error("no function $name with ${args.length()} arguments")
      val result = m.invoke(null, *Array(args.length()) { arg(args.get(it), m.parameterTypes[it]) })
      text(toJson(result))
    } catch (e: InvocationTargetException) {
      // The reflective wrapper is removed, so the printed error is the module's own exception.
      error(e.targetException.toString())
    } catch (e: Exception) {
      error(e.toString())
    }
  }

  /**
   * Ints accept any JSON number, so 2.0 becomes 2. Nested objects become UTSJSONObject, and arrays
   * and other values are passed as they are.
   */
  private fun arg(v: Any, type: Class<*>): Any? = when {
    v == JSONObject.NULL -> null
    type == Int::class.javaPrimitiveType -> (v as Number).toInt()
    type == UTSJSONObject::class.java -> UTSJSONObject(toMap(v as JSONObject))
    else -> v
  }

  /**
   * Only objects are converted recursively. Arrays stay JSONArray inside the map.
   */
  private fun toMap(o: JSONObject): Map<String, Any?> =
    o.keys().asSequence().associateWith { k -> o.get(k).let { if (it is JSONObject) toMap(it) else it } }

  /**
   * UTSObject fields are read by reflection from the concrete class up through its superclasses,
   * stopping before UTSObject. Static fields are skipped. A superclass field with the same name
   * overwrites the subclass value. Unknown types print as toString.
   */
  private fun toJson(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is String, is Boolean, is Number -> v
    is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(toJson(it)) } }
    is UTSObject -> JSONObject().also { o ->
      var c: Class<*> = v.javaClass
      while (c != UTSObject::class.java) {
        for (f in c.declaredFields) {
          if (Modifier.isStatic(f.modifiers)) continue
          f.isAccessible = true
          o.put(f.name, toJson(f.get(v)))
        }
        c = c.superclass
      }
    }
    else -> v.toString()
  }

  private fun error(message: String) = text(JSONObject().put("error", message))

  /**
   * org.json escapes slashes as "\/". Undoing that keeps paths and URIs readable.
   */
  private fun text(json: Any) = json.toString().replace("\\/", "/")

  /**
   * Activities are printed first, then new services, then stopped ones. A service started and
   * stopped within one call is therefore created, then destroyed in the same pass.
   */
  private fun printStarted(app: Application) {
    val sa = shadowOf(app)
    while (true) {
      val i = sa.nextStartedActivity ?: break
      val o = describe(i)
      // A wrapped Intent, such as a chooser's target, is printed nested under "intent".
      val inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
      if (inner != null) o.put("intent", describe(inner))
      println("started activity: " + text(o))
    }
    // as the system does, a started service is created and runs until it is stopped
    while (true) {
      val i = sa.nextStartedService ?: break
      val o = describe(i)
      @Suppress("UNCHECKED_CAST")
      val service = Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create().startCommand(0, 1)
      services[i.component!!.className] = service
      shadowOf(service.get()).lastForegroundNotification?.let { o.put("notification", it.extras.getString(Notification.EXTRA_TITLE)) }
      println("started service: " + text(o))
    }
    while (true) {
      val i = sa.nextStoppedService ?: break
      // A service not started through this host yields null here, so nothing is destroyed.
      services.remove(i.component!!.className)?.destroy()
      println("stopped service: " + text(describe(i)))
    }
  }

  private fun describe(i: Intent): JSONObject {
    // action is always present, as JSON null when unset. The other keys appear only when the
    // intent sets them.
    val o = JSONObject().put("action", i.action ?: JSONObject.NULL)
    i.component?.let { o.put("component", it.className) }
    i.type?.let { o.put("type", it) }
    i.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)?.let { o.put("stream", it.toString()) }
    if (i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) o.put("readGrant", true)
    return o
  }
}
