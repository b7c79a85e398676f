/*
 * Cover-load callback that passes the track, count, index and a prepared bitmap to the service's
 * widget updater; the updater takes count before index.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils
import app.landaria.player.Widgets.AbstractWidget

class UpdateWidgetCallback(private val outer: UpdateWidgetAction) {

    fun updateWidget(audio: AbsAudio, index: Int, count: Int, bitmap: Bitmap?, coverUrl: String?, colorPair: ColorUtils.ColorPair?) {
        outer.service.widgetUpdater.update(audio, count, index, AbstractWidget.prepareBitmap(bitmap))
    }
}
