/*
 * Wraps one AdMob AdView, made lazily and kept in bannerView; its size is fixed when it is
 * created, so observeView picks the size before the view exists.
 */
package app.landaria.player.Helpers.ad

import android.view.View
import app.landaria.player.AbsMainActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import io.reactivex.Observable

/** A banner of Google's AdMob, a smart banner (or the standard one for type 2). */
class AdmobBannerController(activity: AbsMainActivity, bannerId: String, onFailedToLoad: (Any) -> Unit, onAdLoaded: (Int) -> Unit)
    : BaseAdController(activity, bannerId, onFailedToLoad, onAdLoaded) {
    private var adSize = AdSize.SMART_BANNER

    override fun isLoading() = (bannerView as AdView?)?.isLoading == true

    override fun observeView(type: Int): Observable<View> {
        // Once bannerView exists, this change no longer reaches the view.
        if (type == 2) adSize = AdSize.BANNER
        return super.observeView(type)
    }

    override fun createView(): View = bannerView ?: AdView(mainActivity).also {
        it.adSize = adSize
        it.adUnitId = bannerId
        it.adListener = object : AdListener() {
            // The height of the chosen size, in pixels for this activity's screen.
            override fun onAdLoaded() = onAdLoaded(adSize.getHeightInPixels(mainActivity))

            override fun onAdFailedToLoad(errorCode: Int) = onFailedToLoad(errorCode)
        }
        bannerView = it
    }

    /**
     * Needs a view from createView first; the cast does not accept null.
     */
    override fun loadAd() = (bannerView as AdView).loadAd(AdController.createAdRequest())

    override fun pause() {
        (bannerView as AdView?)?.pause()
    }

    override fun resume() {
        (bannerView as AdView?)?.resume()
    }

    override fun destroy() {
        (bannerView as AdView?)?.destroy()
        // Cleared so the next createView builds a new AdView.
        bannerView = null
    }
}
