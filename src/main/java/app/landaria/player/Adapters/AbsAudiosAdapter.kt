/*
 * Global settings and helpers for track rows: which field each of a row's three lines shows, the
 * text of such a field, and a Drawee controller whose view draws an overlay.
 */
package app.landaria.player.Adapters

import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.MetadataUtils
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilderSupplier
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView

object AbsAudiosAdapter {
    /** What a track's row shows on its top, bottom and additional line (0 nothing, 1 title, 2 artist, 3 album, 4 duration). */
    var topfield = 1
    var bottomfield = 2
    var additionalfield = 3

    /** What [audio]'s row shows for [field], one of the values above. */
    fun field(audio: AbsAudio, field: Int): String? = when (field) {
        1 -> audio.title
        2 -> MetadataUtils.formatArtist(audio.artist)
        3 -> MetadataUtils.formatAlbum(audio.album)
        // formatElapsedTime reads the value as seconds, so 185 becomes "03:05".
        4 -> DateUtils.formatElapsedTime(audio.duration.toLong())
        else -> null
    }

    /** A controller of [view] that draws [overlay] over its image. */
    fun createController(view: SimpleDraweeView, overlay: Drawable): DraweeController {
        // The overlay is set on the view's hierarchy itself, so it stays when the controller
        // changes.
        view.hierarchy.setOverlayImage(overlay)
        // setOldController lets the built controller reuse the view's current one.
        return PipelineDraweeControllerBuilderSupplier(view.context).get().setOldController(view.controller).build()
    }
}
