/*
 * Wraps one Audience Network AdView made lazily in bannerView; loadAd sets its own loading flag,
 * and the listener clears it on either result before calling the constructor's lambdas.
 */
package app.landaria.player.Helpers.ad

import android.view.View
import app.landaria.player.AbsMainActivity
import app.landaria.player.Utils.ResourceHelper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

/** A banner of Facebook's Audience Network, 50 dp high. */
class FacebookBannerController(activity: AbsMainActivity, bannerId: String, onFailedToLoad: (Any) -> Unit, onAdLoaded: (Int) -> Unit)
    : BaseAdController(activity, bannerId, onFailedToLoad, onAdLoaded) {
    private var loading = false

    override fun isLoading() = loading

    override fun createView(): View = bannerView ?: AdView(mainActivity, bannerId, AdSize.BANNER_HEIGHT_50).also {
        it.setAdListener(object : AdListener {
            override fun onError(ad: Ad?, error: AdError) {
                loading = false
                // Passes the network's error code, not the AdError itself.
                onFailedToLoad(error.errorCode)
            }

            override fun onAdLoaded(ad: Ad?) {
                loading = false
                // The fixed 50 dp of the banner size, converted to pixels.
                onAdLoaded(ResourceHelper.dpToPx(50))
            }

            override fun onAdClicked(ad: Ad?) {}

            override fun onLoggingImpression(ad: Ad?) {}
        })
        bannerView = it
    }

    override fun loadAd() {
        // Set before the request, so isLoading stays true until onError or onAdLoaded.
        loading = true
        (bannerView as AdView).loadAd()
    }

    override fun pause() {}

    override fun resume() {}

    override fun destroy() {
        (bannerView as AdView?)?.destroy()
        // Cleared so a later createView makes a new AdView.
        bannerView = null
    }
}
