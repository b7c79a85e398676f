package app.landaria.player.Fragments

import app.landaria.player.App
import app.landaria.player.Helpers.CoverCache

internal object ClearCoversCacheTask : () -> Unit {

    override fun invoke() {
        clearCoversCaches()
    }

    fun clearCoversCaches() {
        CoverCache.getInstance().clear()
        com.facebook.drawee.b.a.c.a().a()
        App.coverManager().clearCovers(0, true, true)
        App.coverManager().clearCovers(1, true, true)
        // Posted to the main handler because this may run off the main thread.
        App.mainHandler().post(ShowCacheClearedToast)
    }
}
