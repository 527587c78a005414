package app.mqtt

import android.media.AudioManager
import android.os.Build

/** One audio stream that the helper offers as a level, and a mute switch when hasMute. */
class Volume(val name: String, val stream: Int, val audio: AudioManager, val hasMute: Boolean) {
    val min = if (Build.VERSION.SDK_INT >= 28) audio.getStreamMinVolume(stream) else 0
    val max = audio.getStreamMaxVolume(stream)

    fun level() = audio.getStreamVolume(stream)

    fun muted() = audio.isStreamMute(stream)
}
