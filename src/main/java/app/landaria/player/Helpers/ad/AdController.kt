/*
 * Manages the ads shown around a main activity: a list banner, a banner on the playback screen, a
 * full-screen interstitial, and banners loaded on demand for other containers such as dialogs.
 * initAllAds reads the ad modes from remote config and picks a network from a JSON list. It then
 * builds the list controller and its view, may set up playback ads, and creates the interstitial
 * when online. Each banner controller reports back through onAdFailed and onAdLoaded callbacks,
 * which swap the shown view or retry with another banner type or network. Lifecycle events from
 * the activity and from registered containers pause, resume and destroy controllers, and release
 * undoes all of it.
 */
package app.landaria.player.Helpers.ad

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.landaria.player.AbsMainActivity
import app.landaria.player.AppConfig
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.App
import app.landaria.player.Datas.enums.ResolvedLicense
import app.landaria.player.Helpers.Logger
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.Services.PlayingService
import app.landaria.player.Utils.Connectivity
import app.landaria.player.Utils.ErrorReporter
import app.landaria.player.Utils.ResourceHelper
import app.landaria.player.factories.AudioListFactory
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.squareup.moshi.Types
import java.util.Locale

/**
 * Registers itself on the activity lifecycle in init, so activity events drive the list banner and
 * the teardown in destroyAds.
 */
class AdController(act: AbsMainActivity) : GenericLifecycleObserver {
    val activity: AbsMainActivity = act

    /**
     * Read from remote config once, on first use, and compared against System.currentTimeMillis,
     * so it is in milliseconds; when shouldHalveAdInterval holds it is halved, e.g. 120000 becomes
     * 60000.
     */
    val interstitialTimeout by lazy {
        AppConfig.remoteConfig().let {
            val interAdsInterval = it.getLong("ads_fullscreen_min_interval")
            if (AudioListFactory.shouldHalveAdInterval()) {
                interAdsInterval / 2
            } else interAdsInterval
        }
    }

    private var interstitialController: InterstitialController? = null

    private var listBannerController: BannerController? = null
    var listAdView: View? = null
    /**
     * True when listAdMode is 5; in that mode an existing view is kept in place instead of being
     * removed on reload or failure.
     */
    var listNativeMode = false
        private set
    /**
     * Height from the last list onAdLoaded; zero means no new load since the view was built, which
     * initListAdsView and ON_START use to decide whether to rebuild.
     */
    private var bannerHeight = 0
    val hasListAdView: Boolean
        get() = listAdView != null

    private var playbackBannerController: BannerController? = null
    var playbackAdView: View? = null
    var playbackNativeMode = false
        private set
    private var playbackBannerHeight = 0

    /**
     * Owners passed to loadAdView, kept so release can detach loadLifecycleObserver from each;
     * created on the first loadAdView call.
     */
    private var bannerAdContainers: MutableList<LifecycleOwner>? = null

    /**
     * Lowercased on assignment so the comparisons with "admob" and "facebook" match whatever case
     * the remote config uses.
     */
    var network: String? = null
        set(value) {
            field = value?.lowercase(Locale.getDefault())
        }

    var listAdMode = 0
        private set
    private var listBannerType = 0
    /**
     * List-ad retries allowed after a failure: none in mode 5, otherwise two.
     */
    private val maxRetryCount get() = if (listAdMode == 5) 0 else 2
    private var retryCount = 0

    private var playbackAdMode = 0
    private var playbackRetryCount = 0

    /**
     * Queued loadAdView requests as request id, callback and ad size, held while there is neither
     * a list controller nor a network.
     */
    private val pendingAdRequests: MutableList<Triple<Int, ((View?, BannerController) -> Unit)?, Int>> = mutableListOf()
    /**
     * Gives each loadAdView call a new id, used as the key in adBannerMap and pendingAdRequests.
     */
    private var adRequestCounter = 0
    /**
     * On-demand controllers that are still loading, keyed by request id; an entry leaves on its
     * first load or failure.
     */
    private val adBannerMap: MutableMap<Int, BannerController> = mutableMapOf()
    /**
     * Loaded on-demand controllers; they receive pause and resume from loadLifecycleObserver and
     * are destroyed together.
     */
    private val adBanners: MutableList<BannerController> = mutableListOf()

    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * Mode 2 selects the native playback unit; any other mode uses the regular playback banner
     * unit.
     */
    val playbackAdId: String
        get() {
            return if (playbackAdMode != 2) ResourceHelper.getString(R.string.admob_playback_id)
            else ResourceHelper.getString(R.string.admob_native_playback_id)
        }

    /**
     * Matches playbackAdId: a native controller for mode 2, a regular Admob banner otherwise,
     * whatever the network.
     */
    private fun getPlaybackBannerController(
        onAdFailed: (Any?) -> Unit,
        onAdLoaded: (Int) -> Unit
    ): BannerController {
        Logger.log("ads: getPlaybackBannerController mode = $playbackAdMode")
        return if (playbackAdMode != 2) {
            AdmobBannerController(activity, playbackAdId, onAdFailed, onAdLoaded)
        } else {
            AdmobNativeController(activity, playbackAdId, onAdFailed, onAdLoaded)
        }

    }


    /**
     * Reuses an existing controller by reloading it only when it is idle, its view is not the
     * shown one, and the mode is not native. Otherwise it creates a controller whose loading
     * starts once observeView(2) emits.
     */
    private fun initPlaybackAds() {
        playbackNativeMode = playbackAdMode == 2
        if (playbackBannerController != null) {
            val bc = playbackBannerController
            if (bc != null && !bc.isLoading() && bc.bannerView != playbackAdView && !playbackNativeMode) {
                bc.loadAd()
            }
        } else {
            // On failure, clears the height and removes the shown view if it belongs to this
            // controller (native views stay), then hands over to retryPlaybackAds.
            val onAdFailed: (Any?) -> Unit = {
                if (!activity.isFinishingOrDestroyed()) {
                    Logger.log("ads: playback onAdFailed to load $it bannerSize = \$$bannerSize")

                    playbackBannerHeight = 0

                    val adView = playbackBannerController?.bannerView
                    if (adView == playbackAdView) {
                        if (!playbackNativeMode) {
                            removePlaybackAdView()
                        }
                    }
                    retryPlaybackAds(it)
                }
            }
            // Records the height first, so initPlaybackAdView sees a load even when the activity
            // is finishing. It returns if this controller's view is already shown, otherwise
            // replaces the old view.
            val onAdLoaded: (Int) -> Unit = onAdLoaded@{
                Logger.log("ads: playback onAdLoaded height = $it, adView = $listAdView")

                playbackBannerHeight = it
                if (activity.isFinishingOrDestroyed()) return@onAdLoaded
                if (playbackAdView != null) {
                    if (playbackAdView == playbackBannerController?.bannerView) {
                        Logger.log("ads: playback ad is already added")
                        return@onAdLoaded
                    }
                    if (!playbackNativeMode) {
                        removePlaybackAdView()
                    }
                }
                playbackAdView = playbackBannerController?.bannerView
                Logger.log("ads: playbackAdView = $playbackAdView")
                // Only attaches a view that has no parent; Android throws IllegalStateException
                // when a view that already has a parent is added to another group.
                if (playbackBannerController?.bannerView?.parent == null) {
                    addPlaybackView(playbackAdView!!, it)
                }
            }
            playbackBannerController = getPlaybackBannerController(onAdFailed, onAdLoaded)

            // Loading waits for observeView to emit; an error there is only reported, and no ad
            // loads.
            playbackBannerController!!.observeView(2).subscribe(
                {
                    playbackBannerController?.loadAd()
                    Logger.log("ads: playback banner controller is initialized")
                },
                {
                    ErrorReporter.report(it)
                }
            )
        }
    }


    /**
     * Creates a controller only when the "ads_fullscreen" flag is on and time_on_first_open is
     * stored as nonzero; "facebook" gives the Facebook controller, any other network the Admob
     * one.
     */
    private fun initInterstitialAds() {
        Logger.log("ads: initInterAds value = ${AppConfig.remoteConfig().getBoolean("ads_fullscreen")}")
        if (!AppConfig.remoteConfig().getBoolean("ads_fullscreen")) return

        val initOnTime = App.prefs().getLong("time_on_first_open", 0)
        Logger.log("ads: initInterstitialAd $network, timeOnFirstOpen = $initOnTime")

        if (initOnTime != 0L) {
            interstitialController = when (network) {
                "facebook" -> FacebookInterstitialController(activity)
                else -> AdmobInterstitialController(activity)
            }
        } else return
    }

    /**
     * Reads the stored last show time before initializing, so the interstitial interval also
     * counts across app restarts.
     */
    fun restoreInterstitialTime() {
        lastInterstitialShowTime = App.prefs().getLong("interstitialAdLastShowTime1", 0)
        initAllAds()
    }

    /**
     * Returns early until the session count reaches show_playback_ads_on_session, e.g. config 3
     * with session_num 2. It then builds playback ads once, only with a non-zero mode, portrait
     * orientation and canShowAds.
     */
    fun mayInitPlaybackAds() {
        Logger.log("ads: mayInitPlaybackAds, $playbackBannerController, $playbackAdMode, orientation = ${activity.resources.configuration.orientation} canShowAdsOnTheme = $canShowAds")
        if (AppConfig.remoteConfig().getLong("show_playback_ads_on_session") > App.prefs().getInt("session_num", 0)) {
            return
        }

        if (playbackBannerController == null && playbackAdMode != 0 && activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && canShowAds) {
            initPlaybackAds()
            initPlaybackAdView()
        }
    }

    fun initAllAds() {
        // The modes are read first because getListBannerType and every controller chosen below
        // depend on them.
        listAdMode = AppConfig.remoteConfig().getLong("ad_banner_list_mode").toInt()
        playbackAdMode = AppConfig.remoteConfig().getLong("ads_main_screen_mode").toInt()
        listBannerType = getListBannerType(listAdMode)

        // Parses the ad_networks config string as a JSON array of network names.
        val jsonAdapter = LandariaApi.moshi.adapter<List<String>>(
            Types.newParameterizedType(
                MutableList::class.java, String::class.java
            )
        )

        val networkJson = AppConfig.remoteConfig().getString("ad_networks")

        val list = jsonAdapter.fromJson(networkJson)

        // Runs after network is set; with list mode 2 an Admob choice is switched to Facebook
        // before any controller is built.
        fun onConfigActivated() {
            if (network == "admob" && listAdMode == 2) {
                network = "facebook"
            }
            initListAds()
            initListAdsView()

            // Playback ads are set up only when the playback screen is showing; otherwise
            // mayInitPlaybackAds must be called later.
            if (activity is MainActivity) {
                if (activity.isPlaybackShown()) {
                    mayInitPlaybackAds()
                }
            }
            if (Connectivity.isOnline()) {
                initInterstitialAds()
            }
        }

        // An empty or unparsable list falls back to "admob". One entry is used as is; with
        // several, a random index picks one, e.g. ["admob", "facebook"] gives each about half the
        // sessions.
        if (list.isNullOrEmpty()) {
            network = "admob"
        } else {
            network = if (list.size == 1) list[0] else list[PlayingService.random.nextInt(
                list.size
            )]
            Logger.log("ads: initialized, hasInternetConnection = ${Connectivity.isOnline()}")
        }
        onConfigActivated()


        Logger.log("ads: initAllAds!, network = $network, ad_mode = $listAdMode")

    }


    /**
     * When online, reloads the list controller if a list view exists and creates the interstitial
     * if there is none yet.
     */
    fun refreshAds() {
        if (Connectivity.isOnline()) {
            if (listAdView != null) {
                initListAds()
            }
            if (interstitialController == null) {
                initInterstitialAds()
            }
        }
    }

    /**
     * Destroys and nulls all three controllers and the loaded on-demand banners; their views stay
     * in their containers, which release removes.
     */
    private fun destroyAds() {
        interstitialController?.onDestroy()
        interstitialController = null

        listBannerController?.destroy()
        listBannerController = null

        playbackBannerController?.destroy()
        playbackBannerController = null

        destroyPendingAds()
    }

    /**
     * Acts on adBanners: destroys each loaded on-demand banner and empties the list; controllers
     * still waiting in adBannerMap are left alone.
     */
    private fun destroyPendingAds() {
        adBanners.forEach { it.destroy() }
        adBanners.clear()
    }

    /**
     * Full teardown: controllers are destroyed, the list and playback views are detached, and the
     * activity and each registered container stop delivering events here.
     */
    fun release() {
        destroyAds()
        adBanners.forEach { it.destroy() }
        if (listAdView != null) {
            activity.getListAdContainer().removeView(listAdView)
            listAdView = null
        }

        if (playbackAdView != null) {
            removePlaybackAdView()
        }

        activity.lifecycle.removeObserver(this)
        bannerAdContainers?.forEach { it.lifecycle.removeObserver(loadLifecycleObserver) }
        bannerAdContainers?.clear()
    }

    /**
     * Time of the last interstitial show in epoch milliseconds; 0 until restoreInterstitialTime or
     * a show sets it.
     */
    private var lastInterstitialShowTime = 0L

    /**
     * Computed again on each access from AdCloseButton for the current activity.
     */
    private val bannerSize get() = AdCloseButton.from(activity).getBannerSize(activity)


    /**
     * Depends only on retryCount: 2 after exactly one retry, otherwise 0.
     */
    fun getListBannerType(mode: Int) = when (mode) {
        else -> if (retryCount == 1) 2 else 0
    }

    /**
     * If a view is shown and no load has happened since (bannerHeight 0), it is kept. In native
     * mode the view is kept and the height reset. Otherwise the old view is replaced by
     * createView, added with bannerSize.
     */
    private fun initListAdsView() {
        Logger.log("ads: init default ad view, $listBannerController, listAdView = $listAdView, bannerHeight = $bannerHeight, listDefaultAdViewEquals = $listNativeMode")
        if (listAdView != null) {
            if (bannerHeight == 0) {
                return
            }
            if (listNativeMode) { // nothing to add
                bannerHeight = 0
                return
            }
            activity.getListAdContainer().removeView(listAdView) // remove old adView and add a new ones
        }
        // Zeroed so that later calls return early until onAdLoaded reports a new height.
        bannerHeight = 0
        listAdView = listBannerController?.createView()

        listAdView?.let {
            activity.addAdView(it, bannerSize)
        }
    }

    /**
     * Same rules as initListAdsView, for the playback container; a new view gets the smart banner
     * height in pixels for this activity.
     */
    private fun initPlaybackAdView() {
        Logger.log("ads: playback init default ad view, playbackBannerHeight = $playbackBannerHeight")
        if (playbackAdView != null) {
            if (playbackBannerHeight == 0) {
                return
            }
            if (playbackNativeMode) { // nothing to add
                playbackBannerHeight = 0
                return
            }
            removePlaybackAdView()
        }
        playbackBannerHeight = 0
        playbackAdView = playbackBannerController?.createView()

        playbackAdView?.let {
            addPlaybackView(it, AdSize.SMART_BANNER.getHeightInPixels(activity))
        }
    }

    /**
     * Does nothing when the playback fragment has no ad container; otherwise the view fills the
     * width at the given height and the fragment is told an ad is shown. Needs the activity to be
     * a MainActivity.
     */
    private fun addPlaybackView(view: View, height: Int) {
        getPlaybackContainer()?.let {
            it.addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )
            )
            (activity as MainActivity).getPlaybackFragment()?.setAdShown(true)
        }
    }

    fun getPlaybackContainer(): ViewGroup? {
        return (activity as MainActivity).getPlaybackFragment()?.getAdContainer()
    }

    /**
     * Only when a container exists: removes the playback view and tells the fragment no ad is
     * shown.
     */
    private fun removePlaybackAdView() {
        if (getPlaybackContainer() != null) {
            getPlaybackContainer()?.removeView(playbackAdView)
            (activity as MainActivity).getPlaybackFragment()?.setAdShown(false)
        }
    }

    /**
     * When the license manager reports custom themes, ads show only while the saved theme package
     * is the material skin; otherwise they always show.
     */
    val canShowAds: Boolean
        get() = if (App.licenseManager().hasCustomThemes())
            App.prefs().getString("cur_theme_package_1", null) == "io.landaria.player.skin.material"
        else true

    /**
     * Mode 5 uses the native list unit; every other mode uses the regular list unit.
     */
    fun getAdmobListId(mode: Int): String {
        return when {
            mode == 5 -> ResourceHelper.getString(R.string.admob_native_list_id)
            else -> ResourceHelper.getString(R.string.admob_list_id)
        }
    }

    fun getFacebookBannerId(mode: Int): String {
        return "YOUR_FACEBOOK_BANNER_PLACEMENT_ID"
    }

    /**
     * Example: adSize 2 with listAdMode 5 gives a native controller. Otherwise the network
     * decides: "facebook" gives a Facebook banner, and for Admob adSize 1 uses the feed unit, a
     * null adId the list unit, and any other adId as given.
     */
    private fun getBannerController(
        adSize: Int,
        onAdFailed: (Any?) -> Unit,
        onAdLoaded: (Int) -> Unit,
        adId: String?
    ): BannerController {
        return if (adSize != 1 && listAdMode == 5) {
            AdmobNativeController(
                activity,
                getAdmobListId(listAdMode),
                onAdFailed, onAdLoaded
            )
        } else {
            when (network) {
                "facebook" -> {
                    FacebookBannerController(
                        activity,
                        getFacebookBannerId(listAdMode),
                        onAdFailed, onAdLoaded

                    )
                }
                else -> {
                    val id: String = when {
                        adSize == 1 -> ResourceHelper.getString(R.string.admob_feed_id)
                        adId == null -> getAdmobListId(listAdMode)
                        else -> adId
                    }

                    AdmobBannerController(activity, id, onAdFailed, onAdLoaded)
                }

            }
        }

    }

    /**
     * Registers each owner once for lifecycle events. With a callback it makes a new request;
     * without one it replays queued requests. It returns the last controller created in this call,
     * or null if the request was queued.
     */
    fun loadAdView(owner: LifecycleOwner?, adSize: Int, adId: String?, showAdView: ((View?, BannerController) -> Unit)?): BannerController? {
        if (bannerAdContainers == null) {
            bannerAdContainers = mutableListOf()
        }
        var retResult: BannerController? = null
        owner?.let {
            if (!bannerAdContainers!!.contains(owner)) {
                bannerAdContainers!!.add(it)
                it.lifecycle.addObserver(loadLifecycleObserver)
            }
        }


        // Queues the request (once per id) and returns false while there is no list controller and
        // no network. Otherwise it creates a controller, stores it by id, starts loading after
        // observeView emits, and returns true.
        fun resultFun(id: Int, result: ((View?, BannerController) -> Unit)?, adSize: Int): Boolean {
            if (listBannerController == null && network.isNullOrEmpty()) {
                if (!pendingAdRequests.any { it.first == id }) {
                    pendingAdRequests.add(Triple(id, result, adSize))
                }
                return false
            } else {
                // A failure destroys the controller and drops it from adBannerMap. On load, the
                // controller moves to adBanners, where lifecycle events reach it.
                val controller = getBannerController(adSize, { adBannerMap.remove(id)?.destroy() }, {
                    adBannerMap.remove(id)?.also { loaded ->
                        adBanners.add(loaded)
                        result?.invoke(loaded.bannerView, loaded)
                    }
                }, adId)
                adBannerMap[id] = controller
                retResult = controller

                controller.observeView(adSize).subscribe({
                    controller.loadAd()
                }, {
                    ErrorReporter.report(it)
                })
                return true
            }
        }

        // The id is taken on every call, including replay-only calls that never use it.
        val id = adRequestCounter++

        if (showAdView != null) {
            resultFun(id, showAdView, adSize)
        } else {
            //мы получаем список айдишников загруженных адй
            val loadedIds = mutableListOf<Int>()
            // Replayed requests are rebuilt with ad size 1, whatever size was stored. Ids are
            // collected and removed after the loop, so the indices stay valid during iteration and
            // requests that are still unresolved stay queued.
            for (i in 0 until pendingAdRequests.size) {
                val request = pendingAdRequests[i]
                if (resultFun(request.first, request.second, 1)) {
                    loadedIds.add(request.first)
                }
            }
            loadedIds.forEach { key ->
                pendingAdRequests.removeAll { it.first == key }
            }
        }
        return retResult
    }

    /**
     * The last loaded list height, or the computed banner size before any list ad has loaded.
     */
    fun getBannerHeight(): Int = if (bannerHeight != 0) bannerHeight else bannerSize

    /**
     * Same structure as initPlaybackAds, but uses listBannerType and an optional adId, which
     * getBannerController uses for Admob only when the type is not 1.
     */
    private fun initListAds(adId: String? = null) {
        Logger.log("ads: initListAds bannerController = $listBannerController")
        listNativeMode = listAdMode == 5
        val bc = listBannerController
        if (bc != null) {
            if (!bc.isLoading() && bc.bannerView != listAdView && !listNativeMode) {
                bc.loadAd()
            }
        } else {
            // Removes the shown list view if it belongs to this controller (native views stay),
            // then hands over to retryListAds.
            val onAdFailed: (Any?) -> Unit = {
                if (!activity.isFinishingOrDestroyed()) {
                    Logger.log("ads: list onAdFailed to load $it bannerSize = $bannerSize, network = $network")

                    if (listBannerController?.bannerView == listAdView && !listNativeMode) {
                        activity.getListAdContainer().removeView(listAdView)
                    }
                    retryListAds(it)
                }
            }

            // The height is stored before the finishing check. If this controller's view is
            // already shown, nothing changes; otherwise the old view is replaced unless native
            // mode keeps it.
            val onAdLoaded: (Int) -> Unit = onAdLoaded@{
                Logger.log("ads: list onAdLoaded height = $it, adView = $listAdView")

                bannerHeight = it
                if (activity.isFinishingOrDestroyed()) return@onAdLoaded
                if (listAdView != null) {
                    if (listAdView == listBannerController?.bannerView) {
                        return@onAdLoaded
                    }
                    if (!listNativeMode) {
                        activity.getListAdContainer().removeView(listAdView)
                    }
                }

                listAdView = listBannerController?.bannerView
                if (listBannerController?.bannerView?.parent == null) {
                    activity.addAdView(listAdView!!, it)
                }
            }
            listBannerController = getBannerController(listBannerType, onAdFailed, onAdLoaded, adId)

            listBannerController!!.observeView(listBannerType).subscribe(
                { listBannerController?.loadAd() },
                {
                    ErrorReporter.report(it)
                })

        }
    }

    /**
     * The first Admob failure with code 3 at type 0 moves to type 2 on the same network; any other
     * failure swaps between admob and facebook. Always returns true.
     */
    fun handleBannerFailure(it: Any?): Boolean {
        if (listBannerType == 0 && network == "admob" && it == 3) {
            listBannerType = 2
        } else {
            network = if (network == "admob") "facebook" else "admob"
        }
        return true
    }

    /**
     * Example: with maxRetryCount 2, the third failure stops retrying and only rebuilds the view;
     * in mode 5 the first failure does. A retry counts first, because getListBannerType reads
     * retryCount.
     */
    private fun retryListAds(it: Any?) {
        if (retryCount >= maxRetryCount || !Connectivity.isOnline()) {
            initListAdsView()
            return
        }
        retryCount++
        if (handleBannerFailure(it)) {
            listBannerController?.destroy()
            listBannerController = null
            // Rebuilding is skipped once the activity is destroyed.
            if (!activity.isDestroyed) {
                initListAds()
                initListAdsView()
            }
        }

    }

    /**
     * Allows one retry, only outside native mode and when online. network is shared, so swapping
     * it here also changes the network used later by list, on-demand and interstitial controllers.
     */
    private fun retryPlaybackAds(it: Any?) {
        if (playbackAdMode != 2 && playbackBannerController != null && playbackRetryCount < 1 && Connectivity.isOnline()) {
            playbackRetryCount++
            network = if (network == "admob") "facebook" else "admob"
            playbackBannerController?.destroy()
            playbackBannerController = null
            initPlaybackAds()
            initPlaybackAdView()
        } else {
            initPlaybackAdView()
        }

    }

    /**
     * A single lazy instance, so release can remove the same observer. Any container's ON_DESTROY
     * destroys all loaded banners, because adBanners is shared, and drops that container.
     */
    private val loadLifecycleObserver: GenericLifecycleObserver by lazy {
        // A single instance, so release can remove the same observer. Any container's ON_DESTROY
        // destroys all loaded banners, because adBanners is shared, and drops that container.
        GenericLifecycleObserver { source, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    adBanners.forEach { it.resume() }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    adBanners.forEach { it.pause() }
                }
                Lifecycle.Event.ON_DESTROY -> {
                    destroyPendingAds()
                    bannerAdContainers?.remove(source)
                }
                else -> {}
            }
        }
    }

    /**
     * Only the list controller is resumed or paused here; ON_DESTROY tears down every controller
     * through destroyAds.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {

            Lifecycle.Event.ON_RESUME -> listBannerController?.resume()
            Lifecycle.Event.ON_PAUSE -> listBannerController?.pause()
            Lifecycle.Event.ON_DESTROY -> destroyAds()
            Lifecycle.Event.ON_START -> {
                if (bannerHeight == 0 && listAdView != null) { // got ad, when app was in background
                    initListAdsView()
                }

            }
            else -> {
            }
        }
    }



    /**
     * Shows only when the license resolves to Locked, an interstitial is loaded, and the interval
     * has passed. The time is recorded and saved when the show is scheduled, even with a delay, so
     * restoreInterstitialTime sees it after a restart.
     */
    fun showInterstitialWithDelay(delay: Int = 0): Boolean {
        Logger.log("ads: checkShowInterstitialWithDelay delay = $delay checkInterstitialTime = ${checkInterstitialTime} isLoaded = ${interstitialController?.isLoaded()}")
        if (App.licenseManager().resolvedLicense() == ResolvedLicense.Locked && interstitialController?.isLoaded() == true && checkInterstitialTime) {
            if (delay != 0) {
                App.mainHandler().postDelayed({ interstitialController?.show() }, delay.toLong())
            } else {
                interstitialController?.show()
            }
            lastInterstitialShowTime = System.currentTimeMillis()
            App.prefs().edit().putLong("interstitialAdLastShowTime1", lastInterstitialShowTime).apply()
            return true
        }
        return false
    }

    /**
     * True once the timeout has passed since the last show. For example, last show 1_000_000 with
     * timeout 60_000 allows the next show after 1_060_000. With lastInterstitialShowTime = 0 (never
     * shown) this holds almost immediately.
     */
    private val checkInterstitialTime
        get() = interstitialTimeout + lastInterstitialShowTime < System.currentTimeMillis()

    /**
     * Wraps loadAdView for one container: the first show requests a banner, and later shows only
     * make the container visible again.
     */
    inner class DialogAdBanner(
        private var adContainer: ViewGroup,
        private val idAdView: ((DialogAdBanner, BannerController) -> Unit)? = null,
        onAdFailed: ((DialogAdBanner) -> Unit)? = null,
        private val adSize: Int = 2,
        private val container: LifecycleOwner? = null,
        private val showAdView: ((BannerController) -> Unit)? = null,
        private val adId: String? = null
    ) {
        // Ensures at most one loadAdView request per instance.
        private var initialized = false
        private var bannerShown = false
        private var banner: BannerController? = null
        fun getContainer(): ViewGroup = adContainer
        fun getOnLoaded(): ((BannerController) -> Unit)? = showAdView

        private var visible = false

        fun show() {
            Logger.log("ads: showBanner $visible, $idAdView")
            if (bannerShown) {
                adContainer.visibility = View.VISIBLE
            } else {
                initAdBanner()

            }
            // Set before the load callback runs, so a banner arriving later makes the container
            // visible.
            visible = true
            // banner is null while the request waits in the queue for the network.
            banner?.let { idAdView?.invoke(this, it) }
        }

        // Each load calls showAdView, but only the first banner to arrive while the container is
        // empty is stored and added to it.
        private fun initAdBanner() {
            if (!initialized) {
                initialized = true
                banner = loadAdView(container, adSize, adId) { av, bc ->
                    bannerShown = true
                    showAdView?.invoke(bc)
                    if (adContainer.childCount == 0) {
                        banner = bc
                        adContainer.addView(av)
                        if (visible) adContainer.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Destroys only the controller this instance holds; nothing happens while its request is
        // still queued.
        fun destroyBanner() {
            banner?.destroy()
        }
    }


    companion object {

        /**
         * Builds a default Admob request with no extra targeting.
         */
        fun createAdRequest(): AdRequest = AdRequest.Builder().build()
    }
}
