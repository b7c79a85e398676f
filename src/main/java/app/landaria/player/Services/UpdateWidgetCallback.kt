package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils
import app.landaria.player.Widgets.AbstractWidget

class UpdateWidgetCallback(private val outer: UpdateWidgetAction) {

    /**
     * The cover is passed through prepareBitmap before the widget updater receives it.
     */
    fun updateWidget(audio: AbsAudio, _userId: Int, _albumId: Int, bitmap: Bitmap?, bigBitmap: String?, colorPair: ColorUtils.ColorPair?) {
        outer.service.widgetUpdater.update(audio, _albumId, _userId, AbstractWidget.prepareBitmap(bitmap))
    }
}
