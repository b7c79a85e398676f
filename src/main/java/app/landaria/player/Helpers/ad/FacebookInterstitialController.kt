/*
 * Starts loading when constructed and loads only that once; isLoaded and show pass to the
 * InterstitialAd, and onDestroy destroys it.
 */
package app.landaria.player.Helpers.ad

import android.app.Activity
import com.facebook.ads.InterstitialAd

/** The Audience Network's interstitial. */
class FacebookInterstitialController(activity: Activity) : InterstitialController {
    private val ad = InterstitialAd(activity, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID").apply { loadAd() }

    override fun isLoaded() = ad.isAdLoaded

    override fun show() {
        ad.show()
    }

    override fun onDestroy() = ad.destroy()
}
