package app.landaria.player.Helpers

import android.content.SharedPreferences
import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Services.CompositeReporter
import app.landaria.player.Services.PlayingService

/**
 * Keeps the home-screen widgets in step with the player. No widget provider is in the app yet,
 * so there is nothing to draw on: it keeps what the widgets would show.
 */
class WidgetUpdater(private val preferences: SharedPreferences, private val service: PlayingService) :
        CompositeReporter.EmptyReporter() {
    private var playing = false
    private var audio: AbsAudio? = null
    private var cover: Bitmap? = null

    fun onPlayPause(playing: Boolean, audio: AbsAudio?, stopped: Boolean) {
        this.playing = playing && !stopped
        this.audio = audio
    }

    fun update(audio: AbsAudio, albumId: Int, userId: Int, cover: Bitmap?) {
        this.audio = audio
        this.cover = cover
    }

    fun onWidgetPrefChanged(widgetName: String) {}
}
