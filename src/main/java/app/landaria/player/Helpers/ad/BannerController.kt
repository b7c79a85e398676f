/*
 * bannerView holds the single view of each subclass, and the default observeView emits
 * createView's result at once; subclasses override it to choose a size first.
 */
package app.landaria.player.Helpers.ad

import android.view.View
import io.reactivex.Observable

/**
 * A banner of one ad network in the list, the playback panel or a dialog: its view, loaded on
 * request, following the screen's pause, resume and destroy.
 */
abstract class BannerController {
    /** The view that shows the ad, once created. */
    var bannerView: View? = null

    abstract fun isLoading(): Boolean

    /** Creates the view once and returns it. */
    abstract fun createView(): View?

    /** Emits the view of a banner of the given type (0 the usual one, 1 the feed's, 2 a small one) once it is there to load into. */
    open fun observeView(type: Int): Observable<View> = Observable.just(createView())

    /**
     * Loads into bannerView, so it follows createView or observeView.
     */
    abstract fun loadAd()

    abstract fun pause()

    abstract fun resume()

    abstract fun destroy()
}
