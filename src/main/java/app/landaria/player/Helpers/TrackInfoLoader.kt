/*
 * Asks PlayingService for the current track and calls back each time its cover emits, with colours
 * from the bitmap or a fixed fallback pair when none are found.
 */
package app.landaria.player.Helpers

import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Services.PlayingService
import app.landaria.player.Utils.ColorUtils

/**
 * Loads the current track with its cover and colours, then calls back with the track, its index
 * and the playlist's size.
 */
object TrackInfoLoader {
    fun load(callback: (AbsAudio, Int, Int, Bitmap?, ColorUtils.ColorPair) -> Unit) {
        // With no current track it returns and never calls back.
        val audio = PlayingService.currentAudioOrNull() ?: return
        audio.loadCover().subscribe { cover ->
            callback(audio, PlayingService.currentIndex, PlayingService.playlist.size(), cover.bitmap(),
                    PlayingService.colorsFor(cover.bitmap()) ?: ColorUtils.ColorPair(-1, -14013884))
        }
    }
}
