/*
 * Turns playback callbacks into ActionEvent posts on the default EventBus; events not overridden
 * fall back to the no-op base. Most events post a bare action string, while the buffering and
 * play-state posts attach extras.
 */
package app.landaria.player.Services

import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.App
import org.greenrobot.eventbus.EventBus

class EventBusReporter: CompositeReporter.EmptyReporter() {
    override fun onPlayStateChanged(playing: Boolean, track: AbsAudio?, suppressNotification: Boolean) {
        EventBus.getDefault().post(ActionEvent("app.landaria.player.action.play").apply { putExtra("hide_notif", suppressNotification) })
    }

    override fun onPlayingChanged(playing: Boolean) {
        // Every playing change first posts a TrackBuffered event with all values zero; the play
        // action follows only when playing is true.
        onTrackBuffered(false, 0, 0, 0, 0)
        if (playing)
            postAction("app.landaria.player.action.play")
    }

    override fun onDestroy() {
        // Destruction posts the same play action as a state change, with no extras.
        postAction("app.landaria.player.action.play")
    }

    override fun onTrackBuffered(buffering: Boolean, totalTime: Int, position: Int, bitrate: Int, sampleRate: Int) {
        EventBus.getDefault().post(ActionEvent("app.landaria.player.action.TrackBuffered").apply {
            // Only these three values are attached; the buffering flag and position are not.
            putExtra("total_time", totalTime)
            putExtra("bitrate", bitrate)
            putExtra("sample_rate", sampleRate)
        })
    }

    override fun onTrackChanged(track: AbsAudio, index: Int, count: Int,
                                playing: Boolean, notificationVisible: Boolean, notify: Boolean) {
        // Listeners hear about a track change only when notify is true.
        if (notify) {
            postAction("app.landaria.player.action.TrackChanged")
            App.trackChangeListener().onTrackChanged()
        }
    }

    override fun onLoopChanged(loop: Loop) {
        postAction("app.landaria.player.action.loop")
    }

    override fun onShuffleChanged(shuffle: Boolean) {
        postAction("app.landaria.player.action.shuffle")
    }

    private fun postAction(action: String) {
        EventBus.getDefault().post(ActionEvent(action))
    }
}
