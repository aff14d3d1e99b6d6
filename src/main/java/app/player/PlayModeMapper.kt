/*
 * Only 1 becomes video and 2 becomes audio. Any other number, 0 or 3 included, throws
 * IllegalArgumentException rather than picking a default.
 */
package app.player

import com.baidu.netdisk.mediacore.PlayMode

/**
 * Maps the Dart side's media type, as the cloud numbers file categories, to the SDK's play mode.
 */
internal object PlayModeMapper {
  fun toPlayMode(mediaType: Int): PlayMode = when (mediaType) {
    1 -> PlayMode.VIDEO
    2 -> PlayMode.AUDIO
    else -> throw IllegalArgumentException("Unsupported mediaType: $mediaType")
  }
}
