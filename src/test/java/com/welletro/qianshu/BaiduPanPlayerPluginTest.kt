/*
 * Checks the plug-in's registration and its SDK and player bookkeeping, calling the method handler
 * and the view factory directly as the engine would.
 */
package com.welletro.qianshu

import android.widget.FrameLayout
import com.baidu.netdisk.mediacore.ApaasMediaPlayer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BaiduPanPlayerPluginTest : PluginHarness() {
  @Test
  fun registerWithRegistersChannelsAndViewFactory() {
    assertTrue(handlers[METHODS] is MethodChannel.MethodCallHandler)
    assertTrue(handlers[EVENTS] is EventChannel.StreamHandler)
    assertTrue(factory is app.player.PlayerViewFactory)
  }

  @Test
  fun initializeSdkNeedsAppIdTokenAndUser() {
    // A missing appId, or a spaceToken that is only whitespace, must be refused with invalid_args.
    // All three arguments together succeed with true.
    assertEquals("invalid_args", call("initializeSdk", "spaceToken" to TOKEN, "userIdentifier" to "u1").first)
    assertEquals("invalid_args", call("initializeSdk", "appId" to 7, "spaceToken" to " ", "userIdentifier" to "u1").first)
    assertEquals("success" to true, initSdk())
  }

  @Test
  fun refusedTokenSendsTokenInvalidUntilANewTokenIsGiven() {
    // A token the cloud server does not know makes the prepare fail with 401. That failure must
    // surface both as a tokenInvalid event and as an error event carrying the SDK's error code 1
    // and the HTTP status.
    initSdk("stale-token")
    call("createPlayer", "playerId" to "p")
    call("preparePlayer", "playerId" to "p", "filePath" to "/v.mp4", "mediaType" to 1)
    idle()
    assertEquals(listOf(mapOf("event" to "tokenInvalid")), events("tokenInvalid"))
    assertEquals("Android Baidu player error (1, 401)", events("error").single()["message"])
    // Preparing again after initialising with the good token must give exactly one prepared event.
    prepared()
    assertEquals(1, events("prepared").size)
  }

  @Test
  fun createAndDisposePlayer() {
    assertEquals("invalid_args", call("createPlayer", "playerId" to " ").first)
    assertEquals("success" to null, call("createPlayer", "playerId" to "p"))
    assertEquals("success", call("getSnapshot", "playerId" to "p").first)
    // disposePlayer succeeds both times, so disposing a player that is already gone is not an
    // error. Afterwards getSnapshot answers missing_player.
    repeat(2) { assertEquals("success" to null, call("disposePlayer", "playerId" to "p")) }
    assertEquals("missing_player", call("getSnapshot", "playerId" to "p").first)
  }

  @Test
  fun playerViewHoldsThePlayerUntilDisposed() {
    // idle runs anything that creating the view posted before the layout's first child is checked.
    val view = factory.create(activity, 3, mapOf("playerId" to "p"))
    idle()
    val layout = view.view as FrameLayout
    assertTrue(layout.getChildAt(0) is ApaasMediaPlayer)
    // Disposing the view must empty the layout but keep the player, which still answers
    // getSnapshot.
    view.dispose()
    idle()
    assertEquals(0, layout.childCount)
    assertEquals("success", call("getSnapshot", "playerId" to "p").first)
  }

  @Test
  fun viewWithBlankPlayerIdUsesItsViewId() {
    // A blank playerId falls back to the view id as a string, here "42".
    factory.create(activity, 42, mapOf("playerId" to " "))
    assertEquals("success", call("getSnapshot", "playerId" to "42").first)
  }

  @Test
  fun unknownMethodIsNotImplemented() = assertEquals("notImplemented", call("fly").first)
}
