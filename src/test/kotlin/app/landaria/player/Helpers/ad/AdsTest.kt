/*
 * Robolectric tests for the ad controller that MainActivity creates. They cover where the list
 * banner and the playback house ad go, and how a failed banner is retried across banner types and
 * networks. They also cover when interstitials show, how a dialog banner waits for the network,
 * and what a late native ad does. The rest check how licences, skins and billing turn ads off. The
 * activity starts lazily on the first read of ads, so preferences a test writes before that read
 * are seen at creation, and private AdController fields are read or replaced through reflection.
 */
package app.landaria.player.Helpers.ad

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.landaria.player.Activities.BuyActivity
import app.landaria.player.App
import app.landaria.player.Datas.enums.ResolvedLicense
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.StandIns
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.internal.ads.zzaer
import com.google.android.gms.internal.ads.zzaes
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * The application object, used by the billing tests to bind billing and read strings.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Kept so a test can drive the rest of the lifecycle; destroying it is what saves the banner
     * rotation index.
     */
    private val started by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { started.get() }
    /**
     * Read again on each access and asserted non-null; the purchase test expects the field to
     * become null, so it reads activity.adController itself.
     */
    private val ads get() = activity.adController!!

    @Suppress("UNCHECKED_CAST")
    private fun <T> AdController.get(name: String) = AdController::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

    /**
     * Writes the field directly through reflection, with no call into AdController.
     */
    private fun AdController.set(name: String, value: Any?) = AdController::class.java.getDeclaredField(name).let { it.isAccessible = true; it.set(this, value) }

    /** An interstitial that is loaded, and counts its shows. */
    private class LoadedInterstitial : InterstitialController {
        /**
         * Counts show() calls, which tests compare with how many interstitials went out.
         */
        var shown = 0
        override fun isLoaded() = true
        override fun show() { shown++ }
        override fun onDestroy() {}
    }

    @Test
    fun startPlacesTheListBannerAndThePlaybackHouseAdWhoseClickOpensBuy() {
        // Written before ads is first read, so the controller starts with index 5.
        App.prefs().edit().putInt("default_banner_last_index", 5).apply()
        assertTrue(ads.network in listOf("admob", "facebook"))
        // The list banner view must be the first child of the activity's list container.
        assertSame(ads.listAdView, activity.getListAdContainer().getChildAt(0))
        // The playback fragment's container holds the house ad as a UnifiedNativeAdView with its
        // own headline and button texts.
        val house = activity.getPlaybackFragment()!!.getAdContainer().getChildAt(0) as UnifiedNativeAdView
        assertEquals("Player without ads", (house.headlineView as TextView).text)
        assertEquals("Open", (house.callToActionView as Button).text)

        house.callToActionView.performClick()
        // The shadow records the intent that the click started instead of launching it.
        assertEquals(BuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // a new request in 30 s; the rotation index, past the end, wrapped and saved on destroy
        val native = ads.get<AdmobNativeController>("playbackBannerController")
        native.scheduleNewAd()
        // 29.9 s leaves the reload runnable queued; the next 100 ms reaches the 30 s delay and
        // runs it, so the pair pins the delay exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_900))
        assertTrue(App.mainHandler().hasCallbacks(native.runnableLoadNewBanner))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(App.mainHandler().hasCallbacks(native.runnableLoadNewBanner))
        // Pausing, stopping and destroying saves the rotation index read below.
        started.pause().stop().destroy()
        assertEquals(1, App.prefs().getInt("default_banner_last_index", 0))
    }

    @Test
    fun aFailedListBannerIsRetriedWithTheOtherTypeThenTheOtherNetworkTwiceAtMost() {
        // Forces a known start: AdMob, banner type 0, no retries yet.
        ads.network = "admob"
        ads.set("listBannerType", 0)
        ads.set("retryCount", 0)
        // Reads the field on each call, because a failure may put a new controller in its place.
        fun fail(code: Int) = ads.get<BaseAdController>("listBannerController").onFailedToLoad(code)
        // First failure: the same network, the other banner type (2), and a new controller that
        // yields an AdView.
        fail(3)
        assertEquals("admob", ads.network)
        assertEquals(2, ads.getListBannerType(1))
        assertTrue(ads.get<BannerController>("listBannerController").observeView(0).blockingFirst() is AdView)
        // Second failure: the network flips to facebook and the type goes back to 0.
        fail(3)
        assertEquals("facebook", ads.network)
        assertEquals(0, ads.getListBannerType(1))
        val last = ads.get<BannerController>("listBannerController")
        // A third failure starts nothing new, and the controller stays the same object.
        fail(0)
        assertSame(last, ads.get<BannerController>("listBannerController"))
        // Called directly, handleBannerFailure returns true and switches facebook back to admob.
        assertTrue(ads.handleBannerFailure(0) && ads.network == "admob")
        // A network name it does not recognise also falls back to admob on failure.
        ads.network = "other"
        ads.handleBannerFailure(3)
        assertEquals("admob", ads.network)
    }

    @Test
    fun thePlaybackHouseAdIsNotRetriedAndALoadedBannerTakesTheListsPlace() {
        val native = ads.get<BaseAdController>("playbackBannerController")
        // A failure of the playback house ad leaves its controller in place, with no retry.
        native.onFailedToLoad(3)
        assertSame(native, ads.get<BaseAdController>("playbackBannerController"))
        val list = ads.get<BaseAdController>("listBannerController")
        (list.bannerView as? AdView)?.adListener?.onAdLoaded() ?: list.onAdLoaded(50)
        // A loaded list banner must become the container's first child.
        assertSame(list.bannerView, activity.getListAdContainer().getChildAt(0))
    }

    @Test
    fun interstitialsShowOnATrackChangeForALockedLicenceOnceLoadedAfterTheInterval() {
        val interstitial = LoadedInterstitial()
        // Always loaded, so only the interval and the licence decide the first checks.
        ads.set("interstitialController", interstitial)
        // A track change is what triggers the interstitial.
        App.trackChangeListener().onTrackChanged()
        assertEquals(1, interstitial.shown)
        // Right after a show the interval has not passed, so a second try is refused.
        assertFalse(ads.showInterstitialWithDelay())

        // the last time kept across restarts: 60 s ago is inside the 120 s interval, 121 s ago is past it
        val restarted = AdController(activity).apply { set("interstitialController", interstitial) }
        App.prefs().edit().putLong("interstitialAdLastShowTime1", System.currentTimeMillis() - 60_000).apply()
        restarted.restoreInterstitialTime()
        assertFalse(restarted.showInterstitialWithDelay())
        App.prefs().edit().putLong("interstitialAdLastShowTime1", System.currentTimeMillis() - 121_000).apply()
        restarted.restoreInterstitialTime()
        // Delegates everything to the counting interstitial but reports not loaded, so this
        // refusal comes from the loaded state alone.
        restarted.set("interstitialController", object : InterstitialController by interstitial {
            override fun isLoaded() = false
        })
        assertFalse(restarted.showInterstitialWithDelay())
        restarted.set("interstitialController", interstitial)
        // Premium refuses even when the ad is loaded and the interval has passed.
        App.prefs().edit().putBoolean("purchased_landaria_premium", true).apply()
        assertFalse(restarted.showInterstitialWithDelay())
        App.prefs().edit().putBoolean("purchased_landaria_premium", false).apply()
        // Interval passed, loaded, licence locked: the show goes through, making two shows in all.
        assertTrue(restarted.showInterstitialWithDelay())
        assertEquals(2, interstitial.shown)
    }

    @Test
    fun aDialogBannerRequestedBeforeTheNetworkIsKnownLoadsWhenItIs() {
        // A new controller whose network is still null, unlike the one the activity made.
        val controller = AdController(activity)
        val container = FrameLayout(activity)
        val told = mutableListOf<BannerController>()
        // The callback records every banner controller the dialog banner is told about.
        val dialogBanner = controller.DialogAdBanner(container, { _, c -> told.add(c) })
        // Shown before the network is known, so nothing can load yet.
        dialogBanner.show()
        assertNull(controller.network)
        controller.restoreInterstitialTime()
        // Loads a banner of type 1; the cast lets the test report the load itself.
        val banner = controller.loadAdView(null, 1, null, null) as BaseAdController
        banner.onAdLoaded(50)
        // The load reaches the dialog's waiting container and makes it visible.
        assertSame(banner.bannerView, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        dialogBanner.show()
        // The second show reports the loaded banner; the first reported nothing, so the banner
        // appears once.
        assertEquals(listOf(banner), told)
    }

    /** Keeps the listener that the app hands the native ad loader, so that a test can deliver an ad. */
    @Implements(AdLoader.Builder::class)
    class ShadowAdLoaderBuilder {
        /**
         * The builder being shadowed, returned from the replaced method so the app's chained
         * builder calls keep working.
         */
        @RealObject lateinit var builder: AdLoader.Builder

        /**
         * Replaces forUnifiedNativeAd: no real listener is registered, and the app's one is only
         * stored.
         */
        @Implementation
        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): AdLoader.Builder {
            nativeAdListener = listener
            return builder
        }

        companion object {
            /**
             * Static because Robolectric creates the shadow instances; the test has no handle on
             * them and reads the listener here.
             */
            var nativeAdListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        }
    }

    @Test
    @Config(shadows = [ShadowAdLoaderBuilder::class])
    fun aNativeAdArrivingAfterDestroyIsReleasedAndNoNewRequestFollows() {
        val native = ads.get<AdmobNativeController>("playbackBannerController")
        // Builds the request through the shadowed builder, which stores the listener.
        native.requestAd(0)
        // Destroyed before any ad arrives.
        native.destroy()
        var released = false
        // the SDK's own native ad, over a binder interface that only records the ad's release
        val ad = zzaes(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(zzaer::class.java)) { _, method, _ ->
            if (method.name == "destroy") released = true
            // Every call on the interface returns null; only the method name is checked.
            null
        } as zzaer)
        // Delivers the ad after the destroy.
        ShadowAdLoaderBuilder.nativeAdListener!!.onUnifiedNativeAdLoaded(ad)
        // A late ad must not schedule a reload or be kept as the view, and it must be destroyed.
        assertFalse(App.mainHandler().hasCallbacks(native.runnableLoadNewBanner))
        assertNull(native.adView)
        assertTrue(released)
    }

    @Test
    fun playbackAdsShowWithCustomThemesOnlyOnTheMaterialSkin() {
        // With no purchase, playback ads show.
        assertTrue(ads.canShowAds)
        App.prefs().edit().putBoolean("purchased_landaria_all_inclusive", true).apply()
        // The all-inclusive purchase turns them off on the default theme.
        assertFalse(ads.canShowAds)
        // On the material skin's theme package they show again despite the purchase.
        App.prefs().edit().putString("cur_theme_package_1", "io.landaria.player.skin.material").apply()
        assertTrue(ads.canShowAds)
    }

    @Test
    fun buyOffersPremiumAtItsPriceAndItsPurchaseStaysUnpaid() {
        // Billing is bound before BuyActivity is built.
        val billing = StandIns.bindBilling(app)
        val buy = Robolectric.buildActivity(BuyActivity::class.java).setup().get()
        val button = buy.findViewById<Button>(R.id.buyPremiumButton)
        // The price arrives asynchronously; until then the button shows the price_unknown text.
        StandIns.waitFor { button.text.toString() != app.getString(R.string.price_unknown) }
        assertEquals("Buy for $2.99", button.text.toString())
        button.performClick()
        StandIns.waitFor { billing.purchaseRequests.isNotEmpty() }
        // The click asks billing for exactly one purchase, of landaria_premium.
        assertEquals(listOf("landaria_premium"), billing.purchaseRequests)
        assertFalse(buy.isFinishing)
        // No purchase completed, so the activity stays open and the licence stays Locked.
        assertEquals(ResolvedLicense.Locked, App.licenseManager().resolvedLicense())
    }

    @Test
    fun aPurchaseThatBillingHoldsAtStartTakesTheAdsAway() {
        val billing = StandIns.bindBilling(app)
        // Billing holds the purchase before the activity starts; reading activity below is what
        // starts it.
        StandIns.purchase(app, billing, "landaria_premium")
        // The controller is dropped once the licence resolves, which happens asynchronously.
        StandIns.waitFor { activity.adController == null }
        assertEquals(ResolvedLicense.Premium, App.licenseManager().resolvedLicense())
        // Both ad containers are emptied, not just hidden.
        assertEquals(0, activity.getListAdContainer().childCount)
        assertEquals(0, activity.getPlaybackFragment()!!.getAdContainer().childCount)
    }
}
