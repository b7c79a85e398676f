/*
 * The ad unit id comes from a string resource; loading starts while the controller is constructed,
 * and isLoaded and show pass straight to the InterstitialAd.
 */
package app.landaria.player.Helpers.ad

import android.app.Activity
import app.landaria.player.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd

/** AdMob's interstitial: loads one, and the next once it is closed. */
class AdmobInterstitialController(activity: Activity) : InterstitialController {
    private val ad = InterstitialAd(activity).apply {
        adUnitId = activity.getString(R.string.admob_interstitial_id)
        adListener = object : AdListener() {
            override fun onAdClosed() = loadAd(AdController.createAdRequest())
        }
        loadAd(AdController.createAdRequest())
    }

    override fun isLoaded() = ad.isLoaded

    override fun show() = ad.show()

    override fun onDestroy() {
        // Without the listener, a later close no longer requests a new ad.
        ad.adListener = null
    }
}
