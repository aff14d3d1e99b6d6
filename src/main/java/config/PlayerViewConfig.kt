package config

import io.flutter.plugin.common.StandardMessageCodec

/**
 * Settings of the player platform view.
 */
object PlayerViewConfig {
  /** Decodes the view's creation arguments sent from Dart. */
  val codec: StandardMessageCodec = StandardMessageCodec.INSTANCE
}
