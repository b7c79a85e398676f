package app.landaria.player.Adapters

import android.graphics.drawable.Drawable
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilderSupplier
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView

object AbsAudiosAdapter {
    /** A controller of [view] that draws [overlay] over its image. */
    fun createController(view: SimpleDraweeView, overlay: Drawable): DraweeController {
        view.hierarchy.setOverlayImage(overlay)
        return PipelineDraweeControllerBuilderSupplier(view.context).get().setOldController(view.controller).build()
    }
}
