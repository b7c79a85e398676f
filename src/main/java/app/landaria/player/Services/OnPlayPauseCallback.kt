/*
 * Track-load callback that builds a notification from the loaded cover bitmap, track, count and
 * color pair and shows it through the given creator.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils

class OnPlayPauseCallback(private val creator: PlayingService.NotificationCreator) {

    fun onAudioLoaded(absAudio: AbsAudio, index: Int, count: Int, bitmap: Bitmap?, coverUrl: String?, colorPair: ColorUtils.ColorPair?) {
        creator.show(creator.createNotification(bitmap, absAudio, count, colorPair))
    }
}
