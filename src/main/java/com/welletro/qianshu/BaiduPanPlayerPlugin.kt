/*
 * Bridges a Flutter app to a native netdisk video player through a method channel, an event
 * channel and a platform view factory. Dart calls are routed by name in onMethodCall to handlers
 * that read and trim arguments, look up a BaiduPlayerController in the players map by id, and
 * reply with success or an error code. Controllers are created by createPlayer or when a view
 * attaches a layout, and only disposePlayer removes them. Events go back through sendEvent, which
 * posts to the main thread and drops events while no Dart listener is subscribed. initializeSdk
 * sets up the shared ApaasBase singleton, and the player handlers do not check whether it has run.
 */
package com.welletro.qianshu

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.FrameLayout
import player.BaiduNetworkClient
import app.player.BaiduPlayerController
import app.player.PlayerViewFactory
import player.TokenInvalidCallback
import com.baidu.netdisk.ApaasBase
import com.baidu.netdisk.ApaasVideo
import com.baidu.netdisk.kernel.architecture.debug.NetDiskLog
import com.baidu.netdisk.model.Account
import com.baidu.netdisk.model.AccountTokenInfo
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import java.util.concurrent.ConcurrentHashMap

/**
 * Building an instance wires it up, because the init block registers it as the handler for both
 * channels and as the owner of the view factory, so the caller does not need to keep a reference.
 */
class BaiduPanPlayerPlugin(
    private val context: Context,
    private val activity: Activity,
    messenger: BinaryMessenger,
    registry: PlatformViewRegistry
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    companion object {
        /**
         * Takes the messenger and view registry from the engine and passes the application context
         * as context, while the activity itself goes to every controller the plugin creates.
         */
        fun registerWith(flutterEngine: FlutterEngine, activity: Activity) {
            BaiduPanPlayerPlugin(
                context = activity.applicationContext,
                activity = activity,
                messenger = flutterEngine.dartExecutor.binaryMessenger,
                registry = flutterEngine.platformViewsController.registry
            )
        }
    }

    private val methodChannel = MethodChannel(messenger, "com.exampledev.qianshu/baiduPanPlayer")
    private val eventChannel = EventChannel(messenger, "com.exampledev.qianshu/baiduPanPlayerEvents")
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by player id. An entry stays until disposePlayer removes it, and detaching a view does
     * not remove it.
     */
    private val players = ConcurrentHashMap<String, BaiduPlayerController>()

    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    /**
     * These three flags make a repeated initializeSdk refresh only the account, token and
     * callback. A flag is set only after its step returns, so a step that throws is tried again on
     * the next call.
     */
    private var sdkInitialized = false
    private var lifecycleRegistered = false
    private var networkClientSet = false

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        registry.registerViewFactory(
            "com.exampledev.qianshu/baiduPanPlayerView",
            PlayerViewFactory(this)
        )
    }

    /**
     * Returns null for a blank id and the existing controller if there is one. A new controller is
     * made only when create is true. For example, ("a", false) with no entry returns null, and the
     * handlers turn that into invalid_args or missing_player.
     */
    internal fun getOrCreatePlayer(playerId: String, create: Boolean): BaiduPlayerController? {
        if (playerId.isBlank()) return null
        val existing = players[playerId]
        if (existing != null || !create) return existing
        val controller = BaiduPlayerController(playerId, this, activity)
        players[playerId] = controller
        return controller
    }

    /**
     * Creates a controller when needed, so attaching a view with an id Dart has not created yet
     * still registers a player.
     */
    fun attachPlayerView(playerId: String, layout: FrameLayout?) {
        getOrCreatePlayer(playerId, true)?.attachLayout(layout)
    }

    /**
     * Passes null to attachLayout instead of removing the controller, so the controller stays in
     * players after its view is gone. An unknown id does nothing.
     */
    fun detachPlayerView(playerId: String) {
        getOrCreatePlayer(playerId, false)?.attachLayout(null)
    }

    fun sendEvent(event: Map<String, Any?>) {
        // The sink is captured now, so an event posted just before onCancel still goes to the old
        // sink. With no listener, the event is dropped quietly.
        val sink = eventSink ?: return
        // Event sinks must be used on the main thread
        mainHandler.post {
            // Failures from the sink are logged and swallowed, so they do not throw out of the
            // posted runnable on the main looper.
            runCatching { sink.success(event) }
                .onFailure { Log.w("BaiduPanPlayerPlugin", "sendEvent failed: ${it.message}", it) }
        }
    }

    /**
     * Each branch answers result once, and names not listed get notImplemented. The play, pause,
     * resume and stop branches share runPlayerAction and differ only in which controller method
     * they call.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initializeSdk" -> initializeSdk(call, result)
            "createPlayer" -> createPlayer(call, result)
            "disposePlayer" -> disposePlayer(call, result)
            "preparePlayer" -> preparePlayer(call, result)
            "play" -> runPlayerAction(call, result) { it.play() }
            "pause" -> runPlayerAction(call, result) { it.pause() }
            "resume" -> runPlayerAction(call, result) { it.resume() }
            "stop" -> runPlayerAction(call, result) { it.stopPlayback() }
            "seekTo" -> seekTo(call, result)
            "setPlaybackSpeed" -> setPlaybackSpeed(call, result)
            "setVolume" -> setVolume(call, result)
            "setInsideSubtitle" -> setInsideSubtitle(call, result)
            "disableSubtitle" -> disableSubtitle(call, result)
            "fetchSubtitleList" -> fetchSubtitleList(call, result)
            "getSnapshot" -> getSnapshot(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun initializeSdk(call: MethodCall, result: MethodChannel.Result) {
        // appId accepts any Number and is cut down with toInt. Absent values become 0 or empty
        // strings, so the single check below rejects them. For example, 12.7 becomes 12, and null
        // becomes 0 and fails.
        val appId = call.argument<Number>("appId")?.toInt() ?: 0
        val spaceToken = call.argument<String>("spaceToken")?.trim().orEmpty()
        val userIdentifier = call.argument<String>("userIdentifier")?.trim().orEmpty()
        val debugEnable = call.argument<Boolean>("debugEnable") ?: false
        if (appId <= 0 || spaceToken.isEmpty() || userIdentifier.isEmpty()) {
            result.error("invalid_args", "Missing appId/spaceToken/userIdentifier", null)
            return
        }
        runCatching {
            NetDiskLog.setDebug(debugEnable)
            val base = ApaasBase.getInstance()
            // The last Account argument comes from getAndroidIdOrFallback, so a device without an
            // ANDROID_ID uses the trimmed user identifier in its place.
            base.accountInfo = Account(
                appId.toString(),
                userIdentifier,
                "qianshu",
                "/_pcs_.appdata/xpan/qianshu/",
                getAndroidIdOrFallback(userIdentifier)
            )
            // The account, token and invalid-token callback are replaced on every call, so calling
            // initializeSdk again with a new spaceToken updates the singleton without a new init.
            base.token = AccountTokenInfo(spaceToken, "")
            base.setTokenInvalidCallback(TokenInvalidCallback(this))
            if (!networkClientSet) {
                base.setNetworkClient(BaiduNetworkClient())
                networkClientSet = true
            }
            if (!lifecycleRegistered) {
                base.registerLifecycleObserver(ApaasVideo.getInstance())
                lifecycleRegistered = true
            }
            if (!sdkInitialized) {
                // init runs last, after the account, token, network client and observer are set,
                // and only once per plugin instance.
                base.init(context)
                sdkInitialized = true
            }
        }.onSuccess {
            result.success(true)
        }.onFailure {
            Log.e("BaiduPanPlayerPlugin", "initializeSdk failed", it)
            // An exception from any step becomes sdk_init_failed with its message, or a fixed text
            // when the message is null.
            result.error("sdk_init_failed", it.message ?: "Android Baidu SDK initialization failed", null)
        }
    }

    private fun createPlayer(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        if (playerId.isEmpty()) {
            result.error("invalid_args", "Missing playerId", null)
            return
        }
        // A repeat call with the same id returns the existing controller, so createPlayer can be
        // called more than once without replacing it.
        getOrCreatePlayer(playerId, true)
        result.success(null)
    }

    private fun disposePlayer(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        // The controller is removed from the map before it is disposed, so later calls with this
        // id get missing_player or invalid_args. An unknown or empty id is ignored and still
        // reports success.
        players.remove(playerId)?.dispose()
        result.success(null)
    }

    private fun preparePlayer(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        val filePath = call.argument<String>("filePath")?.trim().orEmpty()
        // fsId may stay null and is passed on as null. When omitted, startPositionMs defaults to 0
        // and autoPlay to true.
        val fsId = call.argument<Number>("fsId")?.toLong()
        val mediaType = call.argument<Number>("mediaType")?.toInt()
        val userAgent = call.argument<String>("userAgent").orEmpty()
        val initialPositionMs = call.argument<Number>("startPositionMs")?.toLong() ?: 0L
        val autoPlay = call.argument<Boolean>("autoPlay") ?: true
        // This handler never creates a controller, so the id must already exist from createPlayer
        // or an attached view.
        val player = getOrCreatePlayer(playerId, false)
        if (player == null || filePath.isEmpty() || mediaType == null) {
            result.error("invalid_args", "Missing player/session/filePath/mediaType", null)
            return
        }
        runCatching {
            // Any exception from openSource becomes prepare_failed instead of escaping to the
            // channel.
            player.openSource(filePath, fsId, mediaType, userAgent, initialPositionMs, autoPlay)
        }.onSuccess {
            result.success(null)
        }.onFailure {
            Log.e("BaiduPanPlayerPlugin", "preparePlayer failed", it)
            result.error("prepare_failed", it.message ?: "Android Baidu player prepare failed", null)
        }
    }

    private fun seekTo(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        // The position is milliseconds as a Long, and a Dart double is truncated, so 1500.9
        // becomes 1500.
        val positionMs = call.argument<Number>("positionMs")?.toLong()
        val player = getOrCreatePlayer(playerId, false)
        if (player == null || positionMs == null) {
            result.error("invalid_args", "Missing playerId/positionMs", null)
            return
        }
        runCatching { player.seekTo(positionMs) }
            .onSuccess { result.success(null) }
            .onFailure {
                Log.e("BaiduPanPlayerPlugin", "seekTo failed", it)
                result.error("seek_failed", it.message ?: "seek failed", null)
            }
    }

    private fun setPlaybackSpeed(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        // Any numeric speed from Dart is narrowed to Float before it reaches updatePlaybackRate.
        val playbackSpeed = call.argument<Number>("playbackSpeed")?.toFloat()
        val player = getOrCreatePlayer(playerId, false)
        if (player == null || playbackSpeed == null) {
            result.error("invalid_args", "Missing playerId/playbackSpeed", null)
            return
        }
        runCatching { player.updatePlaybackRate(playbackSpeed) }
            .onSuccess { result.success(null) }
            .onFailure {
                Log.e("BaiduPanPlayerPlugin", "setPlaybackSpeed failed", it)
                result.error("speed_failed", it.message ?: "set speed failed", null)
            }
    }

    private fun setVolume(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        // The volume is narrowed with toInt before it reaches updateVolume.
        val volume = call.argument<Number>("volume")?.toInt()
        val player = getOrCreatePlayer(playerId, false)
        if (player == null || volume == null) {
            result.error("invalid_args", "Missing playerId/volume", null)
            return
        }
        runCatching { player.updateVolume(volume) }
            .onSuccess { result.success(null) }
            .onFailure {
                Log.e("BaiduPanPlayerPlugin", "setVolume failed", it)
                result.error("volume_failed", it.message ?: "set volume failed", null)
            }
    }

    private fun setInsideSubtitle(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        // The trimmed title goes to changeSubtitle, and an empty or blank title is rejected here
        // with invalid_args.
        val title = call.argument<String>("title")?.trim().orEmpty()
        val player = getOrCreatePlayer(playerId, false)
        if (player == null || title.isEmpty()) {
            result.error("invalid_args", "Missing playerId/title", null)
            return
        }
        runCatching { player.changeSubtitle(title) }
            .onSuccess { result.success(null) }
            .onFailure {
                Log.e("BaiduPanPlayerPlugin", "setInsideSubtitle failed", it)
                result.error("subtitle_failed", it.message ?: "subtitle failed", null)
            }
    }

    private fun disableSubtitle(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        val player = getOrCreatePlayer(playerId, false)
        // This handler has no other argument to check, so an unknown player reports missing_player
        // instead of invalid_args.
        if (player == null) {
            result.error("missing_player", "Player not found", null)
            return
        }
        runCatching { player.disableSubtitle() }
            .onSuccess { result.success(null) }
            .onFailure {
                Log.e("BaiduPanPlayerPlugin", "disableSubtitle failed", it)
                result.error("subtitle_failed", it.message ?: "disable subtitle failed", null)
            }
    }

    private fun fetchSubtitleList(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        val player = getOrCreatePlayer(playerId, false)
        if (player == null) {
            result.error("missing_player", "Player not found", null)
            return
        }
        // The call is not wrapped in runCatching, so the list from buildSubtitleList is returned
        // as it is, and an exception there is not turned into an error result.
        result.success(player.buildSubtitleList())
    }

    private fun getSnapshot(call: MethodCall, result: MethodChannel.Result) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        val player = getOrCreatePlayer(playerId, false)
        if (player == null) {
            result.error("missing_player", "Player not found", null)
            return
        }
        // Replies once with the controller's current state map, separate from the events that
        // sendEvent streams.
        result.success(player.buildStateMap())
    }

    /**
     * Shared path for actions that take no arguments. It resolves the player without creating one,
     * runs the action, and maps any exception to player_action_failed, logging the Dart method
     * name.
     */
    private fun runPlayerAction(
        call: MethodCall,
        result: MethodChannel.Result,
        action: (BaiduPlayerController) -> Unit
    ) {
        val playerId = call.argument<String>("playerId")?.trim().orEmpty()
        val player = getOrCreatePlayer(playerId, false)
        if (player == null) {
            result.error("missing_player", "Player not found", null)
            return
        }
        runCatching { action(player) }
            .onSuccess { result.success(null) }
            .onFailure {
                Log.e("BaiduPanPlayerPlugin", "player action failed: ${call.method}", it)
                result.error("player_action_failed", it.message ?: "Android Baidu player action failed", null)
            }
    }

    /**
     * Falls back when the ANDROID_ID lookup throws or returns null or blank. For example, on a
     * device with no id, getAndroidIdOrFallback("user1") returns "user1".
     */
    fun getAndroidIdOrFallback(fallback: String): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        return if (androidId.isNullOrBlank()) fallback else androidId
    }
}
