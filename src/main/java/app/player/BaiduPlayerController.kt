/*
 * Wraps a Baidu ApaasMediaPlayer view so the plugin can host it in a FrameLayout, open sources,
 * send it transport commands and receive its callbacks as event maps tagged with playerId.
 * openSource resets the per-source flags, configures the inner VastView, starts the media and
 * begins a 250 ms polling loop on the main looper. The controller becomes ready on the first of
 * onPrepared, a rendering-start callback, or a poll that sees a nonzero time or duration. Until
 * then pause, resume, play and seekTo are ignored. When autoPlay is false, one pause is posted
 * after that point, and dispose sets released, which ends polling and render-view retries.
 */
package app.player

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.baidu.netdisk.mediacore.ApaasMediaPlayer
import com.baidu.netdisk.mediacore.OwnerMediaInfo
import com.baidu.netdisk.mediacore.SubtitleInfo
import com.baidu.vast.IPlayer
import com.baidu.vast.IRenderView
import com.baidu.vast.ISettingConstant
import com.baidu.vast.TextureRenderView
import com.baidu.vast.VastView
import com.welletro.qianshu.BaiduPanPlayerPlugin

internal class BaiduPlayerController(
  val playerId: String,
  private val plugin: BaiduPanPlayerPlugin,
  context: Context,
) : IPlayer.IPreparedListener,
  IPlayer.ICompletionListener,
  IPlayer.IBufferingStatusListener,
  IPlayer.ISeekCompleteListener,
  IPlayer.IChangeSubtitleListListener,
  IPlayer.IChangeSubtitleListener,
  IPlayer.IRenderingStartListener,
  IPlayer.IVideoSizeChangedListener,
  IPlayer.IErrorListener {
  /**
   * View changes, polling and deferred pauses all run on the main looper through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The player is itself a View whose child VastView is found by findVastView, and it is what gets
   * added to the host container.
   */
  private val mediaPlayer = ApaasMediaPlayer(context).apply {
    setBackgroundColor(Color.BLACK)
    setDecodeMode(ISettingConstant.DecodeMode.DECODE_MHW_AUTO)
  }
  private var containerLayout: FrameLayout? = null
  /**
   * Gates pause, resume, play and seekTo, and is set to true only inside notifyPrepared.
   */
  private var ready = false
  /**
   * Ensures the prepared event is sent once per openSource, whichever callback or poll triggers it
   * first.
   */
  private var preparedNotified = false
  /**
   * Set when autoPlay is false and cleared the first time schedulePause runs, so at most one
   * automatic pause happens per source.
   */
  private var pausePending = false
  /**
   * Long.MIN_VALUE means nothing has been reported yet, so the next unforced report is always
   * sent.
   */
  private var lastReportedTimeMs = Long.MIN_VALUE
  /**
   * Once set, this flag is never reset, so later openSource calls do not post a second polling
   * loop.
   */
  private var progressPolling = false
  private var released = false
  /**
   * Re-posts itself every 250 ms, and reportTimeChanged drops reports that are too close together;
   * it stops re-posting once released is set.
   */
  private val progressRunnable = object : Runnable {
    override fun run() {
      if (released) {
        return
      }
      reportTimeChanged(force = false)
      mainHandler.postDelayed(this, 250L)
    }
  }

  init {
    mediaPlayer.addListener(this)
  }

  /**
   * These getters fall back to 0, false or an empty list if the player throws, for example before
   * init or after stop.
   */
  val currentTimeMs: Long
    get() = runCatching { mediaPlayer.currentPosition.toLong() }.getOrDefault(0L)

  val durationMs: Long
    get() = runCatching { mediaPlayer.duration.toLong() }.getOrDefault(0L)

  val isPlaying: Boolean
    get() = runCatching { mediaPlayer.isPlaying }.getOrDefault(false)

  val subtitleList: List<SubtitleInfo>
    get() = runCatching { mediaPlayer.subtitleList }.getOrElse { emptyList() }

  /**
   * Posting means the container swap happens on the main thread after the current call returns,
   * not immediately.
   */
  fun attachLayout(container: FrameLayout?) {
    mainHandler.post {
      attachToContainer(container)
    }
  }

  // Keeps trying to swap in a TextureRenderView, every 16 ms, until it succeeds or the attempts run out.
  fun forceTextureRenderViewWithRetry(attempts: Int = 12) {
    if (forceTextureRenderView()) {
      return
    }
    if (attempts <= 0) {
      return
    }
    // With the default of 12 this makes up to 13 tries spaced 16 ms apart, about 192 ms in all.
    mainHandler.postDelayed({
      if (!released) {
        forceTextureRenderViewWithRetry(attempts - 1)
      }
    }, 16L)
  }

  fun openSource(
    filePath: String,
    fsId: Long?,
    mediaType: Int,
    userAgent: String,
    startPosMs: Long,
    autoPlay: Boolean,
  ) {
    // Resets per-source state so the prepared event, the pending pause and report deduplication
    // start fresh for this media.
    ready = false
    preparedNotified = false
    pausePending = !autoPlay
    lastReportedTimeMs = Long.MIN_VALUE
    // Re-attaches the current container, which also makes the VastView visible again after an
    // earlier detach.
    attachLayout(containerLayout)
    configureVastView(autoPlay, startPosMs)
    // Stops any previous media, ignoring failure when nothing is playing yet.
    runCatching { mediaPlayer.stop() }
    mediaPlayer.init()
    mediaPlayer.setDecodeMode(ISettingConstant.DecodeMode.DECODE_MHW_AUTO)
    mediaPlayer.setLogLevel(ISettingConstant.LogLevel.LT_TRACE)
    if (userAgent.isNotBlank()) {
      mediaPlayer.setUserAgent(userAgent)
    }
    plugin.sendEvent(
      mapOf(
        "event" to "loading",
        "playerId" to playerId,
        "percent" to 0,
      ),
    )
    // A null fsId is passed as -1L.
    mediaPlayer.playMediaSource(
      OwnerMediaInfo(
        filePath,
        fsId ?: -1L,
        plugin.getAndroidIdOrFallback(playerId),
        "",
        "",
        false,
      ),
      PlayModeMapper.toPlayMode(mediaType),
    )
    forceTextureRenderViewWithRetry()
    // Positive start positions are set both on the VastView and through seekTo.
    if (startPosMs > 0) {
      mediaPlayer.seekTo(startPosMs)
    }
    startProgressPolling()
  }

  fun pause() {
    // Calls made before readiness are dropped rather than queued.
    if (!ready) return
    mediaPlayer.pause()
    reportTimeChanged(force = true)
  }

  fun resume() {
    if (!ready) return
    mediaPlayer.resume()
    reportTimeChanged(force = true)
  }

  /**
   * Behaves the same as resume.
   */
  fun play() {
    if (!ready) return
    mediaPlayer.resume()
    reportTimeChanged(force = true)
  }

  /**
   * Unlike the other transport commands, this is not gated on ready.
   */
  fun stopPlayback() {
    runCatching { mediaPlayer.stop() }
    reportTimeChanged(force = true)
  }

  fun seekTo(positionMs: Long) {
    if (!ready) return
    mediaPlayer.seekTo(positionMs)
  }

  fun changeSubtitle(title: String) {
    mediaPlayer.changeSubtitle(1, title)
  }

  fun disableSubtitle() {
    mediaPlayer.disableSubtitle()
  }

  fun updatePlaybackRate(rate: Float) {
    mediaPlayer.setPlayRate(rate)
  }

  fun updateVolume(volume: Int) {
    // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
    mediaPlayer.setVolumeSize(volume.coerceIn(0, 100))
  }

  fun buildStateMap(): Map<String, Any?> = mapOf(
    "playerId" to playerId,
    "currentTimeMs" to currentTimeMs,
    "durationMs" to durationMs,
    "isPlaying" to isPlaying,
  )

  /**
   * A second call returns at once, because released is checked first.
   */
  fun dispose() {
    if (released) return
    released = true
    // Cancels the pending poll; a run already queued also exits because released is now true.
    mainHandler.removeCallbacks(progressRunnable)
    updateViewVisibility(false)
    runCatching { mediaPlayer.removeListener(this) }
    runCatching { mediaPlayer.stop() }
    (mediaPlayer.parent as? ViewGroup)?.removeView(mediaPlayer)
    containerLayout?.removeAllViews()
    containerLayout = null
  }

  /**
   * Any of these callbacks can mark the controller ready, and notifyPrepared makes the repeats
   * harmless.
   */
  override fun onPrepared(player: IPlayer?) {
    forceTextureRenderViewWithRetry()
    notifyPrepared()
    reportTimeChanged(force = true)
  }

  override fun onAudioRenderingStart(player: IPlayer?) {
    forceTextureRenderViewWithRetry()
    notifyPrepared()
    // Rendering has begun, so a pending non-autoplay pause is applied here if notifyPrepared has
    // not already consumed it.
    schedulePause()
    reportTimeChanged(force = true)
  }

  override fun onVideoRenderingStart(player: IPlayer?) {
    forceTextureRenderViewWithRetry()
    notifyPrepared()
    schedulePause()
    reportTimeChanged(force = true)
  }

  /**
   * bufferingStart 0 is sent as "loading"; any other value is sent as "bufferChanged" and also
   * forces a time report.
   */
  override fun onBufferingStatus(player: IPlayer?, bufferingStart: Int, percent: Int) {
    plugin.sendEvent(
      mapOf(
        "event" to if (bufferingStart == 0) "loading" else "bufferChanged",
        "playerId" to playerId,
        "percent" to percent,
      ),
    )
    if (bufferingStart != 0) {
      reportTimeChanged(force = true)
    }
  }

  override fun onSeekComplete(player: IPlayer?) {
    plugin.sendEvent(
      mapOf(
        "event" to "seekCompleted",
        "playerId" to playerId,
        "currentTimeMs" to currentTimeMs,
      ),
    )
    reportTimeChanged(force = true)
  }

  override fun onChangeSubtitleList(player: IPlayer?, state: Int, msg: Int, message: String?) {
    plugin.sendEvent(
      mapOf(
        "event" to "subtitleListChanged",
        "playerId" to playerId,
        "subtitleList" to buildSubtitleList(),
      ),
    )
  }

  /**
   * Passes the callback's state as type and msg as resultCode without interpreting them.
   */
  override fun onChangeSubtitle(player: IPlayer?, state: Int, msg: Int, message: String?) {
    plugin.sendEvent(
      mapOf(
        "event" to "subtitleChanged",
        "playerId" to playerId,
        "title" to message.orEmpty(),
        "type" to state,
        "resultCode" to msg,
      ),
    )
  }

  override fun onCompletion(player: IPlayer?) {
    plugin.sendEvent(mapOf("event" to "completed", "playerId" to playerId))
    reportTimeChanged(force = true)
  }

  override fun onVideoSizeChanged(player: IPlayer?, width: Int, height: Int, sar: Boolean) {
    plugin.sendEvent(
      mapOf(
        "event" to "videoSizeChanged",
        "playerId" to playerId,
        "width" to width,
        "height" to height,
      ),
    )
  }

  /**
   * Returning true reports the error as handled to the player.
   */
  override fun onError(player: IPlayer?, what: Int, extra: Int): Boolean {
    plugin.sendEvent(
      mapOf(
        "event" to "error",
        "playerId" to playerId,
        "message" to "Android Baidu player error ($what, $extra)",
      ),
    )
    return true
  }

  /**
   * A null container detaches the player, hides it and clears the old container.
   */
  private fun attachToContainer(container: FrameLayout?) {
    if (container == null) {
      containerLayout?.removeAllViews()
      containerLayout = null
      updateViewVisibility(false)
      mediaPlayer.visibility = View.INVISIBLE
      (mediaPlayer.parent as? ViewGroup)?.removeView(mediaPlayer)
      return
    }

    containerLayout = container
    updateViewVisibility(true)
    mediaPlayer.visibility = View.VISIBLE

    val params = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER,
    )
    // Reference comparison: if the player is already in this container only its layout params
    // change; otherwise it is moved and the container is emptied first so it holds only the
    // player.
    val currentParent = mediaPlayer.parent as? ViewGroup
    if (currentParent !== container) {
      currentParent?.removeView(mediaPlayer)
      container.removeAllViews()
      container.addView(mediaPlayer, params)
    } else {
      mediaPlayer.layoutParams = params
    }
    mediaPlayer.requestLayout()
    mediaPlayer.invalidate()
    container.requestLayout()
    container.invalidate()
  }

  /**
   * Does nothing when the player has no VastView child yet.
   */
  private fun updateViewVisibility(visible: Boolean) {
    val vastView = findVastView() ?: return
    vastView.setVastViewSizeMode(ISettingConstant.VastViewSizeMode.ASPECT_FIT_PARENT)
    vastView.setIsNoDisplay(!visible)
  }

  private fun configureVastView(autoPlay: Boolean, startPosMs: Long) {
    val vastView = findVastView() ?: return
    vastView.setVastViewSizeMode(ISettingConstant.VastViewSizeMode.ASPECT_FIT_PARENT)
    vastView.setIsNoDisplay(false)
    vastView.setAutoPlay(autoPlay)
    if (startPosMs > 0) {
      vastView.setStartPos(startPosMs)
    }
  }

  // Replaces the VastView's private render view with a TextureRenderView through reflection.
  private fun forceTextureRenderView(): Boolean {
    val vastView = findVastView() ?: return false
    return runCatching {
      val field = VastView::class.java.getDeclaredField("mRenderView")
      field.isAccessible = true
      val current = field.get(vastView)
      // Swaps only when the current view is not already a TextureRenderView; returns true in both
      // cases, and false when there is no VastView or reflection throws, in which case a warning
      // is logged.
      if (current !is TextureRenderView) {
        val setRenderView = VastView::class.java.getDeclaredMethod(
          "setRenderView",
          IRenderView::class.java,
        )
        setRenderView.isAccessible = true
        setRenderView.invoke(vastView, TextureRenderView(vastView.context))
        vastView.setVastViewSizeMode(ISettingConstant.VastViewSizeMode.ASPECT_FIT_PARENT)
        vastView.requestLayout()
        vastView.invalidate()
      }
      true
    }.onFailure {
      Log.w("BaiduPanPlayerPlugin", "forceTextureRenderView failed: ${it.message}", it)
    }.getOrDefault(false)
  }

  /**
   * Checks direct children only and returns the first VastView, or null.
   */
  private fun findVastView(): VastView? =
    (0 until mediaPlayer.childCount)
      .asSequence()
      .map { mediaPlayer.getChildAt(it) }
      .filterIsInstance<VastView>()
      .firstOrNull()

  private fun startProgressPolling() {
    if (progressPolling) return
    progressPolling = true
    mainHandler.post(progressRunnable)
  }

  /**
   * Sends the prepared event with duration and subtitles, and marks the controller ready before
   * any pending pause is scheduled.
   */
  private fun notifyPrepared() {
    if (preparedNotified) return
    ready = true
    preparedNotified = true
    schedulePause()
    plugin.sendEvent(
      mapOf(
        "event" to "prepared",
        "playerId" to playerId,
        "durationMs" to durationMs,
        "subtitleList" to buildSubtitleList(),
      ),
    )
  }

  private fun schedulePause() {
    if (!pausePending) return
    pausePending = false
    // Posted so the pause runs after the current callback finishes; failures are swallowed.
    mainHandler.post {
      runCatching {
        mediaPlayer.pause()
        reportTimeChanged(force = true)
      }
    }
  }

  private fun reportTimeChanged(force: Boolean) {
    val current = currentTimeMs
    // Lets polling mark the controller ready even if no prepared or rendering callback arrives.
    if (!preparedNotified && (current > 0L || durationMs > 0L)) {
      notifyPrepared()
    }
    // Unforced reports are skipped when time moved forward by less than 250 ms: with a last report
    // at 1000, 1200 is skipped, 1250 is sent, and 900 after a backward seek is sent.
    if (!force) {
      val lastReported = lastReportedTimeMs
      if (lastReported != Long.MIN_VALUE &&
        current >= 0L &&
        current - lastReported in 0L until 250L
      ) {
        return
      }
    }
    lastReportedTimeMs = current
    plugin.sendEvent(
      mapOf(
        "event" to "timeChanged",
        "playerId" to playerId,
        "currentTimeMs" to current,
        "durationMs" to durationMs,
        "isPlaying" to isPlaying,
      ),
    )
  }

  /**
   * Flattens each SubtitleInfo into a map for the event channel, and returns an empty list when
   * the player's subtitle list is unavailable.
   */
  fun buildSubtitleList(): List<Map<String, Any?>> =
    subtitleList.map {
      mapOf(
        "title" to it.title,
        "language" to it.language,
        "aiSub" to it.aiSub,
      )
    }
}
