/*
 * Fans each playback event out to a list of PlaybackReporter instances in list order, and supplies
 * a no-op base reporter that subclasses override selectively. Every forwarding method here passes
 * its arguments unchanged. Subclasses such as WidgetBitmapReporter can alter arguments before
 * delegating to super.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils
import java.util.concurrent.CopyOnWriteArrayList

open class CompositeReporter(reporters: List<PlaybackReporter>) : PlaybackReporter {
    /**
     * The constructor list is copied into a CopyOnWriteArrayList, so each forEach iterates a
     * snapshot and a concurrent clear or change cannot throw ConcurrentModificationException
     * mid-dispatch.
     */
    private val reporters = CopyOnWriteArrayList(reporters)

    override fun onPlayStateChanged(playing: Boolean, track: AbsAudio?, suppressNotification: Boolean) {
        reporters.forEach { it.onPlayStateChanged(playing, track, suppressNotification) }
    }

    override fun onPlayingChanged(playing: Boolean) {
        reporters.forEach { it.onPlayingChanged(playing) }
    }

    override fun onDestroy() {
        reporters.forEach { it.onDestroy() }
        // Cleared only after the destroy fan-out, so later events on this composite reach no
        // reporter.
        reporters.clear()
    }

    override fun onTrackBuffered(buffering: Boolean, totalTime: Int, position: Int, bitrate: Int, sampleRate: Int) {
        reporters.forEach { it.onTrackBuffered(buffering, totalTime, position, bitrate, sampleRate) }
    }

    override fun onNotificationUpdate(track: AbsAudio, index: Int, playing: Boolean, count: Int, cover: Bitmap?, coverUrl: String?, colorPair: ColorUtils.ColorPair?) {
        reporters.forEach { it.onNotificationUpdate(track, index, playing, count, cover, coverUrl, colorPair) }
    }

    override fun onTrackChanged(track: AbsAudio, index: Int, count: Int, playing: Boolean, notificationVisible: Boolean, notify: Boolean) {
        reporters.forEach { it.onTrackChanged(track, index, count, playing, notificationVisible, notify) }
    }

    override fun onLoopChanged(loop: Loop) {
        reporters.forEach { it.onLoopChanged(loop) }
    }

    override fun onShuffleChanged(shuffle: Boolean) {
        reporters.forEach { it.onShuffleChanged(shuffle) }
    }

    /**
     * No-op implementation of every PlaybackReporter method; subclasses override only the events
     * they handle.
     */
    open class EmptyReporter: PlaybackReporter {
        override fun onDestroy() {}
        override fun onTrackBuffered(buffering: Boolean, totalTime: Int, position: Int, bitrate: Int, sampleRate: Int) {}
        override fun onPlayingChanged(playing: Boolean) {}
        override fun onPlayStateChanged(playing: Boolean, track: AbsAudio?, suppressNotification: Boolean) {}
        override fun onNotificationUpdate(track: AbsAudio, index: Int, playing: Boolean, count: Int, cover: Bitmap?, coverUrl: String?, colorPair: ColorUtils.ColorPair?) {}
        override fun onTrackChanged(track: AbsAudio, index: Int, count: Int, playing: Boolean, notificationVisible: Boolean, notify: Boolean) {}
        override fun onLoopChanged(loop: Loop) {}
        override fun onShuffleChanged(shuffle: Boolean) {}
    }
}
