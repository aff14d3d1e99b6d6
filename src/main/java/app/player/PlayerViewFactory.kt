/*
 * Builds a PlayerPlatformView for each Flutter view request, taking playerId from the
 * creation-params map or falling back to the view id.
 */
package app.player

import android.content.Context
import com.welletro.qianshu.BaiduPanPlayerPlugin
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class PlayerViewFactory(
  private val plugin: BaiduPanPlayerPlugin,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    val creationParams = args as? Map<*, *>
    // For example, a blank or missing playerId with viewId 7 yields "7".
    val playerId = creationParams?.get("playerId")?.toString()?.takeIf { it.isNotBlank() }
      ?: viewId.toString()
    return PlayerPlatformView(context, playerId, plugin)
  }
}
