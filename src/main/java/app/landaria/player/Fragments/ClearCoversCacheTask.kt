/*
 * Clears cover data in each store this code touches: the cover database, Fresco's image pipeline
 * caches, and coverLinks covers via clearCovers with 0 and 1. It then posts the success toast
 * through the main handler.
 */
package app.landaria.player.Fragments

import app.landaria.player.App
import com.facebook.drawee.backends.pipeline.Fresco
import app.landaria.player.Helpers.CoverDatabase

internal object ClearCoversCacheTask : () -> Unit {

    override fun invoke() {
        clearCoversCaches()
    }

    fun clearCoversCaches() {
        CoverDatabase.getInstance().clear()
        Fresco.getImagePipeline().clearCaches()
        App.coverLinks().clearCovers(0, true, true)
        App.coverLinks().clearCovers(1, true, true)
        App.mainHandler().post(ShowCacheClearedToast)
    }
}
