/*
 * Caches track, cover and play state so each draw sends a complete view to every PlayerWidget
 * instance; play-state reports and full track updates both end in draw.
 */
package app.landaria.player.Helpers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.SharedPreferences
import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Services.CompositeReporter
import app.landaria.player.Services.PlayingService
import app.landaria.player.Widgets.PlayerWidget

/**
 * Keeps the home-screen widgets in step with the player: the track, its cover (each one that
 * PlayingService.doAfterLoadCover loads) and the play state,
 * on the background that the widget's preference ("<widget name>_background") gives.
 */
class WidgetUpdater(private val preferences: SharedPreferences, private val service: PlayingService) :
        CompositeReporter.EmptyReporter() {
    private var playing = false
    private var audio: AbsAudio? = null
    private var cover: Bitmap? = null
    private var background = preferences.getInt(PlayerWidget.NAME + "_background", PlayerWidget.DEFAULT_BACKGROUND)

    override fun onPlayStateChanged(playing: Boolean, track: AbsAudio?, suppressNotification: Boolean) {
        // A suppressed notification draws as not playing: playing true with suppressNotification
        // true shows paused.
        this.playing = playing && !suppressNotification
        this.audio = track
        draw()
    }

    fun update(audio: AbsAudio, count: Int, index: Int, cover: Bitmap?) {
        this.audio = audio
        this.cover = cover
        // Here the play state is read from the service, not passed in.
        playing = PlayingService.isPlaying
        draw()
    }

    fun onWidgetPrefChanged(widgetName: String) {
        // Other widgets' names are ignored, a missing key keeps the current background, and the
        // new one shows at the next draw.
        if (widgetName == PlayerWidget.NAME) background = preferences.getInt(widgetName + "_background", background)
    }

    private fun draw() {
        val manager = AppWidgetManager.getInstance(service)
        manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(service, PlayerWidget::class.java)),
                PlayerWidget.views(service, audio, playing, cover.takeIf { audio != null }, background))
    }
}
