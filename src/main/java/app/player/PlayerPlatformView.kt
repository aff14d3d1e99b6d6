/*
 * The layout is handed to the plug-in as soon as the view is built, and getView always returns
 * that same layout. dispose only calls detachPlayerView, and the tests show the player still
 * answers after the view is gone.
 */
package app.player

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.welletro.qianshu.BaiduPanPlayerPlugin
import io.flutter.plugin.platform.PlatformView

/**
 * The platform view for one player: its own FrameLayout, which the player is put into while the
 * view lives.
 */
internal class PlayerPlatformView(
  context: Context,
  private val playerId: String,
  private val plugin: BaiduPanPlayerPlugin,
) : PlatformView {
  private val layout = FrameLayout(context)

  init {
    plugin.attachPlayerView(playerId, layout)
  }

  override fun getView(): View = layout

  override fun dispose() {
    plugin.detachPlayerView(playerId)
  }
}
