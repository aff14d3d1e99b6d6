/*
 * Gives every test a fresh activity and engine with the plug-in registered, and a CloudServer
 * serving a temporary folder whose URL is published through pan.url before each test. The event
 * sink is attached in @Before, so events holds only what is sent after that. call runs the handler
 * synchronously and returns whatever its Result got, while idle moves the main looper's clock so
 * that posted callbacks run.
 */
package com.welletro.qianshu

import android.app.Activity
import android.os.Looper
import cloud.CloudServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The plug-in as registerWith joins it to a FlutterEngine, with the cloud stand-in serving a video
 * (v.mp4) and an audio file (a.mp3) from a temporary folder, and every event collected.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHarness {
  @get:Rule
  val folder = TemporaryFolder()
  /**
   * These are fields, so JUnit builds a new activity and engine for each test instance, with
   * registration done before startCloud.
   */
  protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  protected val engine = FlutterEngine().also { BaiduPanPlayerPlugin.registerWith(it, activity) }
  /**
   * These are getters, so every read looks the handler up again. The !! on factory throws if
   * nothing was registered under VIEW.
   */
  protected val handlers get() = engine.dartExecutor.binaryMessenger.handlers
  protected val streams get() = handlers[EVENTS] as EventChannel.StreamHandler
  protected val factory get() = engine.platformViewsController.registry.factories[VIEW]!!
  /**
   * Every event the stream sent, in arrival order. Tests clear it to count from a later point.
   */
  protected val events = mutableListOf<Map<*, *>>()
  private lateinit var server: CloudServer

  @Before
  fun startCloud() {
    // These files hold the properties the player reads: duration in ms, width, height, and
    // subtitles as title:language, with :ai after an AI subtitle.
    folder.newFile("v.mp4").writeText("duration=10000\nwidth=1280\nheight=720\nsubtitles=English:en,Chinese:zh:ai\n")
    folder.newFile("a.mp3").writeText("duration=4000\n")
    server = CloudServer(folder.root, TOKEN)
    System.setProperty("pan.url", server.url())
    // The sink casts each event to a map, so an event of any other type throws here.
    streams.onListen(null) { events.add(it as Map<*, *>) }
  }

  @After
  fun stopCloud() = server.stop()

  /** Calls a method as Dart does: the answer is "success", the error code or "notImplemented", with its value or message. */
  protected fun call(method: String, vararg args: Pair<String, Any?>): Pair<String, Any?> {
    // answer stays null until one of the three callbacks runs. A handler that answers only from a
    // posted task therefore makes the !! below throw.
    var answer: Pair<String, Any?>? = null
    (handlers[METHODS] as MethodChannel.MethodCallHandler).onMethodCall(
      MethodCall(method, mapOf(*args)),
      object : MethodChannel.Result {
        override fun success(result: Any?) { answer = "success" to result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode to errorMessage }

        override fun notImplemented() { answer = "notImplemented" to null }
      },
    )
    return answer!!
  }

  /**
   * idleFor advances the clock by ms and runs what falls due. With 0 it runs only what is due now.
   */
  protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  protected fun events(name: String) = events.filter { it["event"] == name }

  protected fun initSdk(token: String = TOKEN) =
    call("initializeSdk", "appId" to 7, "spaceToken" to token, "userIdentifier" to "u1")

  /** Initialises the SDK, creates player p, prepares v.mp4 (or what args say) and runs the callbacks. */
  protected fun prepared(vararg args: Pair<String, Any?>): Pair<String, Any?> {
    initSdk()
    call("createPlayer", "playerId" to "p")
    // The extra args come after the defaults, and mapOf keeps the last value for a repeated key.
    // For example, prepared("mediaType" to 2) prepares with mediaType 2.
    val answer = call("preparePlayer", "playerId" to "p", "filePath" to "/v.mp4", "mediaType" to 1, *args)
    idle()
    return answer
  }

  /**
   * This expects success. A missing player puts an error message string in second, and the cast to
   * Map throws.
   */
  protected fun snapshot() = call("getSnapshot", "playerId" to "p").second as Map<*, *>

  companion object {
    const val TOKEN = "good-token"
    const val METHODS = "com.exampledev.qianshu/baiduPanPlayer"
    const val EVENTS = "com.exampledev.qianshu/baiduPanPlayerEvents"
    const val VIEW = "com.exampledev.qianshu/baiduPanPlayerView"
  }
}
