/*
 * Shows a native ad banner and refreshes it on a timer. The first time a view is needed it is
 * inflated and filled with a built-in house ad, chosen in rotation by an index kept in
 * preferences. requestAd then loads a real ad into that same view; each successful load schedules
 * the next request 30 seconds later through the main handler. destroy cancels the pending refresh,
 * saves the rotation index and releases both the view and the current ad, and a load that finishes
 * afterwards is discarded.
 */
package app.landaria.player.Helpers.ad

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import app.landaria.player.AbsMainActivity
import app.landaria.player.Activities.BuyActivity
import app.landaria.player.App
import app.landaria.player.AppConfig
import app.landaria.player.R
import app.landaria.player.Helpers.Logger
import app.landaria.player.Utils.ResourceHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import io.reactivex.Observable

class AdmobNativeController(private val act: AbsMainActivity, bannerId: String,
                            onFailedToLoad: (Any) -> Unit, onAdLoaded: (Int) -> Unit)
    : BaseAdController(act, bannerId, onFailedToLoad, onAdLoaded) {
    /**
     * The setter also stores the same view in bannerView, so both fields always point to one view
     * and setting null clears both.
     */
    var adView: UnifiedNativeAdView? = null
        set(value) {
            field = value
            bannerView = value
        }

    private var nativeAd: UnifiedNativeAd? = null

    private var adLoader: AdLoader? = null

    /**
     * Position in defaultAdDatas of the next house ad; it is read from preferences here and
     * written back in destroy, so the rotation continues in the next controller instance.
     */
    private var lastBannerIndex: Int = App.prefs().getInt("default_banner_last_index", 0)

    /**
     * Built on the first nextAdData call, which happens when createView first inflates the view.
     */
    val defaultAdDatas by lazy {
        createDefaultAdDatas()
    }

    /**
     * One shared Runnable instance, so removeCallbacks in scheduleNewAd and destroy can find and
     * cancel the exact callback that was posted.
     */
    val runnableLoadNewBanner by lazy {
        Runnable { requestAd(0) }
    }

    fun getActivity(): AbsMainActivity {
        return act
    }

    override fun isLoading(): Boolean {
        return adLoader?.isLoading == true
    }

    init {
        Logger.log("ads: admob native controller is created")
    }

    /**
     * Creates the view first if needed, so the house ad is visible while the request runs. On
     * success the ad is shown and onAdLoaded gets a height in pixels; on failure the error code is
     * only passed to onFailedToLoad and no new request is scheduled.
     */
    fun requestAd(type: Int) {
        if (adView == null) {
            createView()
        }
        val builder = AdLoader.Builder(act, bannerId)
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            // adView is null again if destroy ran while the request was in flight, and then the
            // loaded ad is released instead of shown, and no new request is scheduled.
            if (adView != null) {
                // The timer is set before the view is filled, so the next refresh comes 30 seconds
                // after this load completes.
                scheduleNewAd()
                populateNativeAdView(unifiedNativeAd, adView!!)
                // The reported height comes from AdCloseButton.bannerSize, not from the layout
                // params set in createView.
                onAdLoaded(AdCloseButton.bannerSize(act).getHeightInPixels(act))
            } else {
                unifiedNativeAd.destroy()
            }
        }

        // Video ads begin without sound.
        val videoOptionsBuilder = VideoOptions.Builder()
        videoOptionsBuilder.setStartMuted(true)
        val videoOptions = videoOptionsBuilder.build()

        val adOptionsBuilder = NativeAdOptions.Builder()
        adOptionsBuilder.setVideoOptions(videoOptions)
        // Images come back as loaded drawables rather than bare URLs; several images are allowed,
        // in any orientation, with square media preferred.
        adOptionsBuilder.setReturnUrlsForImageAssets(false)
        adOptionsBuilder.setRequestMultipleImages(true)
        adOptionsBuilder.setImageOrientation(NativeAdOptions.ORIENTATION_ANY)
        adOptionsBuilder.setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE)
        builder.withNativeAdOptions(adOptionsBuilder.build())

        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                onFailedToLoad(errorCode)
            }
        })
        builder.build().loadAd(AdRequest.Builder().build())
    }

    /**
     * Returns the existing view if there is one, so repeated calls inflate only once.
     */
    override fun createView(): View {
        Logger.log("ads: admob native controller")
        return adView ?: run {
            val adViewInner = LayoutInflater.from(act).inflate(R.layout.native_banner, null, false)
                as UnifiedNativeAdView

            // These children are registered as the ad's asset views, which populateNativeAdView
            // and populateDefaultAdView later cast and fill.
            adViewInner.headlineView = adViewInner.findViewById(R.id.ad_headline)
            adViewInner.callToActionView = adViewInner.findViewById(R.id.ad_call_to_action)
            adViewInner.iconView = adViewInner.findViewById(R.id.ad_app_icon)
            adViewInner.starRatingView = adViewInner.findViewById(R.id.ad_stars)
            adViewInner.advertiserView = adViewInner.findViewById(R.id.ad_advertiser)

            // UnifiedNativeAdView is a FrameLayout, so the close button is placed at the top-right
            // edge over the ad content.
            if (AppConfig.settings().isEnabled("ads_banner_show_close")) {
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.RIGHT

                adViewInner.addView(AdCloseButton.create(act), params)
            }

            // The house ad fills the view until a real ad arrives, and it uses up one step of the
            // rotation.
            populateDefaultAdView(adViewInner, nextAdData())

            // The view fills the parent's width, and its height is the smart-banner height in
            // pixels for this activity.
            adViewInner.layoutParams = ViewGroup.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                AdSize.SMART_BANNER.getHeightInPixels(act)
            )

            // Assigning through the setter also updates bannerView.
            adView = adViewInner
            adViewInner
        }
    }

    override fun loadAd() {
        if (isLoading())
            Logger.error("ads: error, called load, but native ads is still loading")
        else
            Logger.log("ads: request new native ads")

        adLoader?.loadAd(AdController.createAdRequest())
    }

    /**
     * Requests the next banner after a fixed delay, replacing any pending request.
     */
    fun scheduleNewAd() {
        Logger.log("ads: native scheduleNewAd")
        App.mainHandler().removeCallbacks(runnableLoadNewBanner)
        App.mainHandler().postDelayed(runnableLoadNewBanner, reloadDelayMillis)
    }

    override fun pause() {
    }

    override fun resume() {
    }

    /**
     * The refresh is cancelled first, so a pending Runnable cannot call requestAd and inflate a
     * new view after teardown. Setting adView to null also makes a load that is still running
     * release its ad.
     */
    override fun destroy() {
        App.mainHandler().removeCallbacks(runnableLoadNewBanner)
        Logger.log("ads: native ads destroy")
        // apply() writes the index to disk in the background.
        App.prefs().edit().putInt("default_banner_last_index", lastBannerIndex).apply()
        adView?.destroy()
        adView = null
        nativeAd?.destroy()
        nativeAd = null
    }

    /**
     * Populates a [UnifiedNativeAdView] object with data from a given
     * [UnifiedNativeAd].
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // The previously shown ad is released before the new one replaces it.
        this.nativeAd?.destroy()
        // Kept so the next load or destroy can release it.
        this.nativeAd = nativeAd

        (adView.headlineView as TextView).text = nativeAd.headline

        // These assets may be missing, so they are checked before being displayed.
        if (nativeAd.callToAction == null) {
            // GONE also frees the space the button would take up in the layout.
            adView.callToActionView.visibility = View.GONE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as? Button)?.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            // A missing icon collapses its slot instead of leaving an empty image.
            adView.iconView.visibility = View.GONE
        } else {
            val icon = nativeAd.icon
            (adView.iconView as SimpleDraweeView).setImageURI(icon.uri)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.starRating == null && nativeAd.starRating != 0.0) {
            adView.starRatingView.visibility = View.GONE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            // With no advertiser, the row is hidden rather than left showing house-ad text.
            adView.advertiserView.visibility = View.GONE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // Called last, after every asset view has been filled and made visible.
        adView.setNativeAd(nativeAd)
    }

    /**
     * Starts the request and at once emits the current view, which shows the house ad; the real ad
     * later fills this same view.
     */
    override fun observeView(type: Int): Observable<View> {
        requestAd(type)
        return Observable.just(adView)
    }

    /**
     * Wraps around the list, which also covers a stored index left over from a longer list. With
     * one entry: index 0 returns entry 0 and becomes 1; on the next call 1 >= 1 resets it to 0, so
     * entry 0 is returned again.
     */
    fun nextAdData(): AdData {
        if (lastBannerIndex >= defaultAdDatas.size)
            lastBannerIndex = 0
        return defaultAdDatas[lastBannerIndex++]
    }

    /**
     * One house ad, whose click target is BuyActivity.
     */
    fun createDefaultAdDatas(): List<AdData> {
        return listOf(
            AdData(ResourceHelper.getString(R.string.banner_buy_button),
                ResourceHelper.getString(R.string.banner_buy_description),
                ResourceHelper.getString(R.string.open),
                R.mipmap.ic_launcher, BuyActivity::class.java)
        )
    }

    /**
     * Fills the house ad's text and icon and makes the headline, icon and call-to-action all
     * trigger one click handler. The safe casts skip any view that is not of the expected type.
     */
    fun populateDefaultAdView(adViewInner: UnifiedNativeAdView, data: AdData) {
        // populate here your own ad data
        (adViewInner.headlineView as? TextView)?.text = data.title
        (adViewInner.advertiserView as? TextView)?.text = data.advertiser
        (adViewInner.iconView as? SimpleDraweeView)?.setActualImageResource(data.iconRes)
        (adViewInner.callToActionView as? TextView)?.text = data.callToAction

        // Uses the activity class name when there is one, and otherwise falls back to data.name.
        val name = data.activityClass?.name ?: data.name
        val onClick = {
            mainActivity.bannerClickHandler().onBannerClick(name, "list", data.activityClass, data.name)
        }

        adViewInner.callToActionView?.setOnClickListener { onClick() }
        adViewInner.headlineView?.setOnClickListener { onClick() }
        adViewInner.iconView?.setOnClickListener { onClick() }
    }

    companion object {
        /**
         * Time in milliseconds between a successful load and the next request.
         */
        private const val reloadDelayMillis = 30_000L
    }
}
