/*
 * Callback for a loaded track that either reports the state as fine, or marks the service as
 * foreground, shows a notification and then runs the pending action.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils

class OnNotifActionTrack(private val runner: OnNotifActionRunner, private val action: () -> Unit) {

    fun handleTrack(absAudio: AbsAudio, index: Int, count: Int, bitmap: Bitmap?, colorPair: ColorUtils.ColorPair) {
        // A non-empty playlist with no restore in progress counts as fine, so the action is
        // skipped.
        if (PlayingService.playlist.size() != 0 && runner.service.restoreObservable == null) {
            runner.onWasFine()
            return
        }
        runner.wentForeground.element = true
        runner.service.notifCreator.show(runner.service.notifCreator.createNotification(bitmap, absAudio, count, colorPair, true), true)
        action()
    }
}
