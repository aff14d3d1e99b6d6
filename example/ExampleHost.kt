// The host's part of a Flutter app, and no more, run under Robolectric: it registers the plug-in on a stand-in
// FlutterEngine, starts the cloud stand-in on -Dpan.root and -Dpan.token, and replays the calls file -Dcalls,
// printing every result and event. Lines: `METHOD {json args}`, `view {json}`, `disposeView ID`, `wait MS`, `# ...`.
package example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import cloud.CloudServer
import com.welletro.qianshu.BaiduPanPlayerPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Calls the plug-in's method handler, event stream handler and view factory directly, one script
 * line at a time, after finding them in the engine by channel name. After each line the main
 * looper is drained, so the results and events that line posted are printed before the next line
 * is read. The cloud server is stopped even if a line throws.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val engine = FlutterEngine()
    BaiduPanPlayerPlugin.registerWith(engine, activity)
    val server = CloudServer(File(System.getProperty("pan.root")), System.getProperty("pan.token"))
    // This is set once the server has its port and before any line runs, because the player reads
    // pan.url when it prepares a source.
    System.setProperty("pan.url", server.url())
    val handlers = engine.dartExecutor.binaryMessenger.handlers
    // A channel name the plug-in did not register gives null here, and the cast throws. Events are
    // printed as JSON through JSONObject.wrap.
    val methods = handlers["com.exampledev.qianshu/baiduPanPlayer"] as MethodChannel.MethodCallHandler
    (handlers["com.exampledev.qianshu/baiduPanPlayerEvents"] as EventChannel.StreamHandler)
      .onListen(null) { println("event ${JSONObject.wrap(it)}") }
    val factory = engine.platformViewsController.registry.factories["com.exampledev.qianshu/baiduPanPlayerView"]!!
    val views = HashMap<Int, PlatformView>()
    // Posted callbacks run only when this looper is idled. A wait MS line moves its clock forward,
    // so callbacks that are timed for later fall due.
    val looper = shadowOf(Looper.getMainLooper())
    try {
      File(System.getProperty("calls")).forEachLine { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return@forEachLine
        val word = line.substringBefore(' ')
        // For seekTo {"positionMs":5000}, word is seekTo and rest is the JSON. A line with no
        // space leaves rest empty, which args turns into null arguments.
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
          "wait" -> looper.idleFor(Duration.ofMillis(rest.toLong()))
          "view" -> {
            val id = views.size + 1
            val view = factory.create(activity, id, args(rest))
            views[id] = view
            // Adding the view gives it a parent, and disposeView relies on that parent to remove
            // it before dispose. View ids count from 1, as the map's size plus one.
            activity.addContentView(view.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            println("view -> $id")
          }
          "disposeView" -> views.remove(rest.toInt())?.let {
            (it.view.parent as ViewGroup).removeView(it.view)
            it.dispose()
            println("disposeView -> $rest")
          }
          else -> methods.onMethodCall(MethodCall(word, args(rest)), printer(word))
        }
        looper.idle()
      }
    } finally {
      server.stop()
    }
  }

  /**
   * Example: {"playerId":"p","x":null} gives playerId=p and x=null, because JSON null becomes
   * Kotlin null. Nested objects and arrays stay org.json types.
   */
  private fun args(json: String): Map<String, Any?>? =
    if (json.isEmpty()) null else JSONObject(json).let { o ->
      o.keys().asSequence().associateWith { o.get(it).takeUnless { v -> v == JSONObject.NULL } }
    }

  private fun printer(method: String) = object : MethodChannel.Result {
    override fun success(result: Any?) = println("$method -> success ${JSONObject.wrap(result)}")

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
      println("$method -> error $errorCode: $errorMessage")

    override fun notImplemented() = println("$method -> notImplemented")
  }
}
