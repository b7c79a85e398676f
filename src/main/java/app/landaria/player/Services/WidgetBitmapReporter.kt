/*
 * Composite reporter that runs the cover through AbstractWidget.prepareBitmap before forwarding
 * notification updates, so every child reporter receives the prepared bitmap; all other events
 * pass through unchanged.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils
import app.landaria.player.Widgets.AbstractWidget

class WidgetBitmapReporter(reporters: List<PlaybackReporter>) : CompositeReporter(reporters) {

    override fun onNotificationUpdate(track: AbsAudio, index: Int, playing: Boolean, count: Int, cover: Bitmap?, coverUrl: String?, colorPair: ColorUtils.ColorPair?) {
        super.onNotificationUpdate(track, index, playing, count, AbstractWidget.prepareBitmap(cover), coverUrl, colorPair)
    }
}
