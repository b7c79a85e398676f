/*
 * Hosts the menu and playback fragments and swaps sections into the menu container with back-stack
 * entries. Ads are built only for a Locked licence and dropped once billing shows a purchase that
 * unlocks it. Lifecycle callbacks copy their state into volatile companion flags that other
 * components read, and start and stop open and close the lyrics worker socket.
 */
package app.landaria.player

import android.content.Intent
import android.os.Bundle
import app.landaria.player.Activities.BuyActivity
import app.landaria.player.Activities.PrefActivity
import app.landaria.player.Activities.StoreActivity
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Datas.enums.ResolvedLicense
import app.landaria.player.Dialogs.SleepDialog
import app.landaria.player.Fragments.DownloadsFragment
import app.landaria.player.Fragments.LibraryFragment
import app.landaria.player.Fragments.MenuFragment
import app.landaria.player.Fragments.PlaybackFragment
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Helpers.GooglePlayPurchaseChecker
import app.landaria.player.Helpers.TagWriter
import app.landaria.player.Helpers.ad.AdController
import app.landaria.player.Services.DisposeRunnableFactory
import app.landaria.player.Services.DownloadingService
import app.landaria.player.Utils.DeviceUtils
import app.landaria.player.vk.api.GeniusWebViewController
import app.landaria.player.vk.plugin.VkMenuComponent
import io.marketing.dialogs.InstallTimeHelper
import java.security.MessageDigest
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Purchase

/**
 * The launcher activity: the main screen with the menu of the app's sections and the playback
 * panel.
 */
class MainActivity : PrefActivity() {
    /** The ads of the list, the playback panel and between tracks. */
    var adController: AdController? = null
        /**
         * Only this activity sets it; it stays null for an unlocked licence and turns null once
         * the ads are released.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        created = true
        setContentView(R.layout.activity_main)
        // On a restore the fragment manager brings the fragments back itself, so adding them again
        // would duplicate them; commitNow has them in place before onNewIntent may replace the
        // menu container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.menu_container, MenuFragment(), MenuFragment::class.java.simpleName)
                    .add(R.id.playback_container, PlaybackFragment())
                    .commitNow()
        }
        // the configuration read, the list's ad placed; then the requests queued before are loaded
        if (App.licenseManager().resolvedLicense() == ResolvedLicense.Locked) adController = AdController(this).apply {
            restoreInterstitialTime()
            loadAdView(null, 1, null, null)
        }
        // the licence from the purchases that billing holds; the ads go once it is no longer Locked
        val skus = listOf(BuyActivity.SKU, "landaria_all_inclusive")
        // The callback gets the owned products; setPurchased stores each owned SKU as the flag
        // LicenseManager reads, so the recheck below sees it.
        val licence = GooglePlayPurchaseChecker(this, EmptyRequestListener<Purchase>(), emptyMap())
        licence.loadProducts(*skus.toTypedArray()) { products ->
            skus.filter { products.isPurchased(it) }.forEach { licence.setPurchased(it, true) }
            // let yields null either way, so the field ends null, and release runs only if ads
            // existed; e.g. an owned all-inclusive gives Premium and releases them.
            if (App.licenseManager().resolvedLicense() != ResolvedLicense.Locked) adController = adController?.let { it.release(); null }
        }
        // the first open, after which interstitials come
        InstallTimeHelper.getDayFromFirstOpen(App.prefs())
        // The field is read at each track change, so after release no interstitial follows.
        App.setTrackChangeListener { adController?.showInterstitialWithDelay() }
        // The launching intent takes the same path as later ones, so a cold start from the
        // downloads notification opens the downloads.
        onNewIntent(intent)
    }

    /** The downloads notification opens the downloads (view_downloads). */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == DownloadingService.viewAction) showSection(DownloadsFragment())
    }

    private fun showSection(fragment: androidx.fragment.app.Fragment) {
        // Back then returns the menu container to its previous content.
        supportFragmentManager.beginTransaction().replace(R.id.menu_container, fragment).addToBackStack(null).commit()
    }

    val pluginManager = PluginManager()

    /** The plugins' sections of the menu, shown or opened for the plugin. */
    inner class PluginManager {
        fun getPlugins() = supportFragmentManager.fragments.filterIsInstance<VkMenuComponent>()

        // With no plugin of that id it opens section 1, a VkMenuComponent;
        // executePendingTransactions applies the commit at once, or else first() would find none
        // and throw.
        fun findPlugin(pluginId: Int): VkMenuComponent = getPlugins().firstOrNull { it.getPluginId() == pluginId } ?: run {
            openSection(1)
            supportFragmentManager.executePendingTransactions()
            getPlugins().first()
        }
    }

    private var workerSession: LandariaApi.WebSocketSession? = null

    /** While the app is open it serves the worker server's lyrics requests. */
    override fun onStart() {
        super.onStart()
        activityStarted = true
        // the playback panel's ad, once the panel shows
        adController?.mayInitPlaybackAds()
        workerSession = LandariaApi.connectWebSocketWorker(GeniusWebViewController())
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    override fun onStop() {
        activityStarted = false
        // 1000 is the WebSocket normal-closure code; a session that is loading lyrics keeps its
        // socket open.
        workerSession?.takeIf { !it.isLoadingLyrics() }?.webSocket?.close(1000, null)
        // frees the hidden web views once neither this screen nor the player runs
        App.mainHandler().post(DisposeRunnableFactory())
        super.onStop()
    }

    override fun onDestroy() {
        created = false
        // A no-op listener keeps later track changes from reaching this destroyed activity and its
        // ads.
        App.setTrackChangeListener {}
        super.onDestroy()
    }

    /**
     * Relies on the tag set in onCreate; the cast throws when no menu fragment is attached.
     */
    fun getMenuFragment(): MenuFragment =
            supportFragmentManager.findFragmentByTag(MenuFragment::class.java.simpleName) as MenuFragment

    fun getPlaybackFragment(): PlaybackFragment? =
            supportFragmentManager.findFragmentById(R.id.playback_container) as PlaybackFragment?

    fun isPlaybackShown() = getPlaybackFragment()?.view != null

    /** Opens the section at `position` of the menu. */
    fun openSection(position: Int) {
        // Positions outside 0 to 4 do nothing.
        when (position) {
            0 -> showSection(LibraryFragment())
            1 -> showSection(VkMenuComponent())
            2 -> {
                startActivity(Intent(this, StoreActivity::class.java))
                getMenuFragment().onStoreOpened()
            }
            3 -> showSection(PrefFragment())
            4 -> SleepDialog.newInstance().show(supportFragmentManager, "sleep")
        }
    }

    companion object {
        val tagWriter = TagWriter()

        /**
         * Volatile, so other threads read the latest lifecycle state without locking.
         */
        @Volatile
        private var created = false
        @Volatile
        private var visible = false
        @Volatile
        private var activityStarted = false

        fun isCreated(): Boolean = created

        fun isVisible(): Boolean = visible

        fun isActivityStarted(): Boolean = activityStarted

        /** How far the first open is moved back in time for it to be `day` days ago. */
        fun getTimeForDayFromInstall(day: Int): Long = -day * InstallTimeHelper.getDayLength()

        /** The device locks that the licence server binds the player's and the themes' licences to. */
        fun playerLock() = lock("player")

        fun themesLock() = lock("themes")

        /**
         * SHA-256 of "<android id>:<kind>" as 64 lowercase hex digits, two per byte; the same
         * device and kind always give the same string, and player and themes differ.
         */
        private fun lock(kind: String) = MessageDigest.getInstance("SHA-256")
                .digest("${DeviceUtils.androidId()}:$kind".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
