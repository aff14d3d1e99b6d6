/*
 * Sends a map holding only event=tokenInvalid through the plug-in. Nothing is retried or cleared
 * here.
 */
package player

import com.baidu.netdisk.ApaasBase
import com.welletro.qianshu.BaiduPanPlayerPlugin

/**
 * Called by the SDK when the cloud rejects the token; Dart is told so it can fetch a new one.
 */
class TokenInvalidCallback(
  private val plugin: BaiduPanPlayerPlugin,
) : ApaasBase.OnTokenInvalidListener {
  override fun onTokenInvalid() {
    plugin.sendEvent(mapOf("event" to "tokenInvalid"))
  }
}
