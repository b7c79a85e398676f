/*
 * Declares the callbacks through which the playing service pushes its state to each surface: play
 * state, buffering progress with length and stream rates, track and notification changes, loop and
 * shuffle modes, and teardown. It holds no state. What a surface draws or sends is left to its
 * implementation.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils

/**
 * What the playing service tells its surfaces (notification, widgets, media session, events).
 */
interface PlaybackReporter {
    fun onPlayStateChanged(playing: Boolean, track: AbsAudio?, suppressNotification: Boolean)
    fun onPlayingChanged(playing: Boolean)
    fun onDestroy()
    fun onTrackBuffered(buffering: Boolean, totalTime: Int, position: Int, bitrate: Int, sampleRate: Int)
    fun onNotificationUpdate(track: AbsAudio, index: Int, playing: Boolean, count: Int, cover: Bitmap?, coverUrl: String?, colorPair: ColorUtils.ColorPair?)
    fun onTrackChanged(track: AbsAudio, index: Int, count: Int, playing: Boolean, notificationVisible: Boolean, notify: Boolean)
    fun onLoopChanged(loop: Loop)
    fun onShuffleChanged(shuffle: Boolean)
}
