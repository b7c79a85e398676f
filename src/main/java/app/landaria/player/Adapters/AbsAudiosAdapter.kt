package app.landaria.player.Adapters

import android.graphics.drawable.Drawable
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilderSupplier
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView

object AbsAudiosAdapter {
    /** What a track's row shows on its top, bottom and additional line (0 nothing, 1 title, 2 artist, 3 album, 4 duration). */
    var topfield = 1
    var bottomfield = 2
    var additionalfield = 3

    /** A controller of [view] that draws [overlay] over its image. */
    fun createController(view: SimpleDraweeView, overlay: Drawable): DraweeController {
        view.hierarchy.setOverlayImage(overlay)
        return PipelineDraweeControllerBuilderSupplier(view.context).get().setOldController(view.controller).build()
    }
}
