/*
 * Each test prepares v.mp4 (10000 ms, 1280x720, two subtitles) or a.mp3 (4000 ms) from the test
 * cloud server. It then moves the main looper's clock with idle(ms) and compares snapshots and
 * collected events. Positions follow that clock, so at speed 1 each millisecond of idle is one
 * millisecond of currentTimeMs.
 */
package com.welletro.qianshu

import android.widget.FrameLayout
import com.baidu.netdisk.mediacore.ApaasMediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : PluginHarness() {
  @Test
  fun preparePlayerReportsTheMediaAndPlays() {
    // preparePlayer answers success with null at once. The listed events come from the callbacks
    // that idle ran, in the order each was first seen.
    assertEquals("success" to null, prepared())
    assertEquals(
      listOf("loading", "prepared", "timeChanged", "videoSizeChanged", "subtitleListChanged"),
      events.map { it["event"] }.distinct(),
    )
    val prepared = events("prepared").single()
    // 10000 is the duration line the harness wrote to v.mp4. The subtitle list keeps the file's
    // order, and the :ai suffix marks Chinese as an AI subtitle.
    assertEquals(10000L, prepared["durationMs"])
    assertEquals(
      listOf(mapOf("title" to "English", "language" to "en", "aiSub" to false), mapOf("title" to "Chinese", "language" to "zh", "aiSub" to true)),
      prepared["subtitleList"],
    )
    assertEquals(1280 to 720, events("videoSizeChanged").single().let { it["width"] to it["height"] })
    assertEquals(true, snapshot()["isPlaying"])
  }

  @Test
  fun snapshotShowsAnAudioPlayerPausedAtItsStartPosition() {
    // Starting at 1500 ms without autoPlay, one second of idle must leave the position at 1500.
    // Media type 2 reports no video size.
    prepared("filePath" to "/a.mp3", "mediaType" to 2, "autoPlay" to false, "startPositionMs" to 1500)
    idle(1000)
    assertEquals(mapOf("playerId" to "p", "currentTimeMs" to 1500L, "durationMs" to 4000L, "isPlaying" to false), snapshot())
    assertTrue(events("videoSizeChanged").isEmpty())
  }

  @Test
  fun preparePlayerFailures() {
    initSdk()
    // Without createPlayer first, preparePlayer is refused with invalid_args, not missing_player.
    assertEquals("invalid_args", call("preparePlayer", "playerId" to "p", "filePath" to "/v.mp4", "mediaType" to 1).first)
    // mediaType 3 fails at once as prepare_failed. A file the cloud does not have fails only
    // later, as an error event carrying status 404.
    assertEquals("prepare_failed", prepared("mediaType" to 3).first)
    assertEquals("invalid_args", prepared("filePath" to " ").first)
    prepared("filePath" to "/gone.mp4")
    assertEquals("Android Baidu player error (1, 404)", events("error").single()["message"])
  }

  @Test
  fun controlsNeedAPlayerAndWaitForPrepared() {
    assertEquals("missing_player", call("pause", "playerId" to "x").first)
    initSdk()
    call("createPlayer", "playerId" to "p")
    call("preparePlayer", "playerId" to "p", "filePath" to "/v.mp4", "mediaType" to 1)
    // This pause is sent before the prepared callbacks have run. It must not take effect, so after
    // idle the player is still playing.
    call("pause", "playerId" to "p")
    idle()
    assertEquals(true, snapshot()["isPlaying"])
  }

  @Test
  fun pauseResumePlayAndStop() {
    prepared()
    call("pause", "playerId" to "p")
    val paused = snapshot()
    idle(500)
    // While paused, 500 ms of clock must change nothing in the snapshot.
    assertEquals(paused, snapshot())
    assertEquals(false, paused["isPlaying"])
    call("resume", "playerId" to "p")
    idle(500)
    // After resume, 500 ms of clock at speed 1 move the position by exactly 500.
    assertEquals(paused["currentTimeMs"] as Long + 500, snapshot()["currentTimeMs"])
    call("pause", "playerId" to "p")
    call("play", "playerId" to "p")
    assertEquals(true, snapshot()["isPlaying"])
    call("stop", "playerId" to "p")
    // stop drops the source, so both position and duration read 0.
    assertEquals(mapOf("playerId" to "p", "currentTimeMs" to 0L, "durationMs" to 0L, "isPlaying" to false), snapshot())
  }

  @Test
  fun seekToReportsSeekCompleted() {
    prepared()
    call("seekTo", "playerId" to "p", "positionMs" to 5000)
    idle()
    // The seekCompleted event carries the new position, 5000, once the looper has run.
    assertEquals(5000L, events("seekCompleted").single()["currentTimeMs"])
  }

  @Test
  fun playbackSpeedSetsTheRateOfTime() {
    prepared()
    val start = snapshot()["currentTimeMs"] as Long
    call("setPlaybackSpeed", "playerId" to "p", "playbackSpeed" to 2.0)
    idle(1000)
    // At speed 2.0, 1000 ms of clock advance the position by 2000.
    assertEquals(start + 2000, snapshot()["currentTimeMs"])
  }

  @Test
  fun volumeIsClampedTo0Through100() {
    // The player is reached as the layout's first child so that the volume it was actually given
    // can be read.
    val layout = factory.create(activity, 1, mapOf("playerId" to "p")).view as FrameLayout
    idle()
    val player = layout.getChildAt(0) as ApaasMediaPlayer
    // 150 must arrive as 100 and -5 as 0, so the clamping happens before the player is called.
    call("setVolume", "playerId" to "p", "volume" to 150)
    assertEquals(100, player.volumeSize)
    call("setVolume", "playerId" to "p", "volume" to -5)
    assertEquals(0, player.volumeSize)
  }

  @Test
  fun subtitlesListSelectAndDisable() {
    prepared()
    val list = call("fetchSubtitleList", "playerId" to "p").second as List<*>
    assertEquals(listOf("English", "Chinese"), list.map { (it as Map<*, *>)["title"] })
    call("setInsideSubtitle", "playerId" to "p", "title" to "Chinese")
    call("setInsideSubtitle", "playerId" to "p", "title" to "Klingon")
    call("disableSubtitle", "playerId" to "p")
    idle()
    // Each subtitle call yields one event as [title, type, resultCode]. Chosen titles have type 1.
    // An unknown title still yields an event, with resultCode -1. Disabling yields an empty title
    // with type 0.
    assertEquals(
      listOf(listOf("Chinese", 1, 0), listOf("Klingon", 1, -1), listOf("", 0, 0)),
      events("subtitleChanged").map { listOf(it["title"], it["type"], it["resultCode"]) },
    )
    assertEquals("invalid_args", call("setInsideSubtitle", "playerId" to "p", "title" to " ").first)
  }

  @Test
  fun timeChangedEvery250MsWhilePlayingThenCompleted() {
    prepared()
    events.clear()
    idle(1000)
    // At one event per 250 ms of progress, 1000 ms of playing give 4 events. The next 9000 ms
    // reach the 10000 ms end, where the position holds at the duration and playing stops.
    assertEquals(4, events("timeChanged").size)
    idle(9000)
    assertEquals(1, events("completed").size)
    assertEquals(10000L, snapshot()["currentTimeMs"])
    assertEquals(false, snapshot()["isPlaying"])
  }

  @Test
  fun timeChangedIsHeldBackUnder250MsOfProgress() {
    prepared()
    call("setPlaybackSpeed", "playerId" to "p", "playbackSpeed" to 0.5)
    events.clear()
    idle(1000)
    // At half speed the clock ticks at 250, 500, 750 and 1000 ms put the media at 125, 250, 375
    // and 500 ms. Only 250 and 500 have moved 250 ms since the last event, so only they are
    // reported.
    assertEquals(listOf(250L, 500L), events("timeChanged").map { it["currentTimeMs"] })
  }

  @Test
  fun cancelledStreamGetsNoEvents() {
    // After onCancel, preparing and playing still run, but no event may reach the list.
    streams.onCancel(null)
    prepared()
    idle(1000)
    assertTrue(events.isEmpty())
  }
}
