/*
 * Drives the whole app in a single Robolectric test, printing each screen's texts and saving
 * screenshots under target/start. Each step taps a view, then waits with waitFor or settle until
 * the app's asynchronous work shows its result, because nothing posted to the main looper runs
 * until the test idles it. Activities the app starts are not launched by Robolectric, so each one
 * is built from the intent the previous one started. One PlayingService instance, created before
 * the library steps, is fed every service intent by settle.
 */
package app.landaria.player

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.landaria.player.Activities.AllInclusiveActivity
import app.landaria.player.Activities.BuyActivity
import app.landaria.player.Activities.StoreActivity
import app.landaria.player.Apis.SERVER_PROPERTY
import app.landaria.player.Services.PlayingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import stubs.billing.BillingServiceStandIn
import stubs.server.StandInServers
import stubs.server.VkApiStandIn

/**
 * The app's start under Robolectric (README: mvn -Pstart test): starts the stand-ins of stubs/ (the
 * servers, on the address of the setting landaria.server, and Google Play's billing), launches the
 * activity that the launcher intent resolves to, prints the texts the screen shows and writes
 * target/start/main.png; then opens the theme store from the menu, downloads a theme, opens the
 * all-inclusive offer and presses buy, taps the house ad and presses buy on premium, and prints what the lyrics worker got back. Then it plays
 * from the library as a user would: the library's scan folder is target/start/music, where it makes
 * three WAV files; it opens "Library", the folder and the first track, which plays, and prints the screen
 * again (target/start/playing.png) and the player notification. Robolectric starts no service by itself: as the system would,
 * the start creates PlayingService and hands it the intents the app sent. Last it opens the VK
 * section (vk.png, vk_news.png) and the settings (settings.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        // The servers listen on the address given by the system property that SERVER_PROPERTY
        // names.
        val servers = StandInServers().apply { start(System.getProperty(SERVER_PROPERTY)) }
        val billing = BillingServiceStandIn()
        // Binding the billing intent now yields billing, whose purchaseRequests the later steps
        // read.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                ComponentName("com.android.vending", "InAppBillingService"), billing)
        val music = File("target/start/music").absoluteFile
        music.mkdirs()
        // Every file gets the same WAV bytes from wav(5).
        listOf("First song", "Second song", "Third song").forEach { File(music, "$it.wav").writeBytes(VkApiStandIn.wav(5)) }
        // commit writes synchronously, so the scan folder is stored before the activity starts.
        App.prefs().edit().putStringSet("scanfolder2", setOf(music.path)).commit()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The launcher activity is resolved from the manifest rather than named, so the test
        // starts whichever activity carries the launcher category.
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<out android.app.Activity>
        // setup() runs create, start and resume; visible() attaches the window, so the views get
        // sizes for the screenshots.
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().visible().get()
        ShadowLooper.idleMainLooper()

        show(activity, "main")

        (activity as MainActivity).getMenuFragment().view.let { it as ListView }.performItemClick(null, 2, 2)
        val store = Robolectric.buildActivity(StoreActivity::class.java, shadowOf(activity).nextStartedActivity).setup().visible().get()
        val themes = store.findViewById<ListView>(R.id.themesList)
        // A price on the second theme row is the sign that the store's data has loaded.
        waitFor { themes.adapter.count > 1 && themes.adapter.getView(1, null, themes).findViewById<TextView>(R.id.themePrice).text.isNotEmpty() }
        show(store, "store")
        themes.adapter.getView(0, null, themes).findViewById<View>(R.id.themeButton).performClick()
        // The toast is the sign that the theme's download answered.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")

        store.findViewById<View>(R.id.allInclusiveButton).performClick()
        val offer = Robolectric.buildActivity(AllInclusiveActivity::class.java, shadowOf(store).nextStartedActivity).setup().visible().get()
        // The price shows price_unknown until billing answers.
        waitFor { offer.findViewById<TextView>(R.id.priceTextView).text.toString() != app.getString(R.string.price_unknown) }
        show(offer, "all_inclusive")
        offer.findViewById<View>(R.id.buttonBuyLinearLayout).performClick()
        waitFor { billing.purchaseRequests.isNotEmpty() }
        println("Analytics: ${App.analytics.events}; billing asked to buy ${billing.purchaseRequests}; offer still open: ${!offer.isFinishing}")

        // the ads: the house ad in the playback panel opens the premium purchase
        val ads = activity.adController!!
        println("Ads: network ${ads.network}, list ad ${ads.listAdView?.javaClass?.name}, playback ad ${ads.playbackAdView?.javaClass?.name}")
        activity.findViewById<View>(R.id.ad_call_to_action).performClick()
        val buy = Robolectric.buildActivity(BuyActivity::class.java, shadowOf(activity).nextStartedActivity).setup().visible().get()
        waitFor { buy.findViewById<TextView>(R.id.buyPremiumButton).text.toString() != app.getString(R.string.price_unknown) }
        show(buy, "buy")
        buy.findViewById<View>(R.id.buyPremiumButton).performClick()
        // Waits for the premium product id itself, since the offer's purchase already filled
        // purchaseRequests.
        waitFor { "landaria_premium" in billing.purchaseRequests }
        println("Billing asked to buy ${billing.purchaseRequests}; premium still open: ${!buy.isFinishing}; licence: ${App.licenseManager().resolvedLicense()}")

        // poll waits up to 10 seconds and prints null if no answer came.
        println("Lyrics worker's answer: ${servers.worker.answers.poll(10, TimeUnit.SECONDS)}")

        val service = Robolectric.buildService(PlayingService::class.java).create().get()
        val menu = activity.getMenuFragment().view as ListView
        // Each tap replaces the fragment in menu_container, which is why the list is looked up
        // again after every settle.
        menu.performItemClick(menu, 0, 0)
        settle(service)
        val folders = activity.supportFragmentManager.findFragmentById(R.id.menu_container)!!.view as ListView
        folders.performItemClick(folders, 0, 0)
        settle(service)
        val library = activity.supportFragmentManager.findFragmentById(R.id.menu_container)!!.view as ListView
        library.performItemClick(library, 0, 0)
        settle(service)
        // Moves the main looper's clock on 2 seconds so that playback advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settle(service)
        println("Opened Library, the folder ${folders.adapter.getItem(0)}, tapped the first track; after 2 s, at " +
                "${PlayingService.bassPlayer.position()} ms of ${PlayingService.bassPlayer.duration()} s:")
        show(activity, "playing")
        // The notification the service last passed to startForeground.
        val notification = shadowOf(service).lastForegroundNotification
        println("Player notification (foreground): ${notification.extras.getCharSequence("android.title")}, " +
                "${notification.extras.getCharSequence("android.subText")}; actions ${notification.actions.map { it.title }}")

        // The VK section, on the VK API stand-in: the sign-in stand-in signs in the local account
        while (activity.supportFragmentManager.popBackStackImmediate()) Unit
        (activity.getMenuFragment().view as ListView).let { it.performItemClick(it, 1, 1) }
        settle(service)
        // The VK section's list of sections, found inside the fragment now in menu_container.
        val vkMenu = activity.supportFragmentManager.findFragmentById(R.id.menu_container)!!.view!!.findViewById<ListView>(R.id.list)
        // Section 0 opens the account's music; with no account signed in, open signs in first.
        vkMenu.performItemClick(vkMenu, 0, 0)
        settle(service)
        // currentFragment gives the host's current tab, whose list fills once the tracks load.
        val tracks = (activity.supportFragmentManager.findFragmentById(R.id.menu_container) as app.landaria.player.vk.fragments.AbsHostFragment)
                .currentFragment()!!.listView
        waitFor { tracks.adapter?.count ?: 0 > 0 }
        // A freshly made row view at position 0 stands for a tap on the first track.
        tracks.performItemClick(tracks.adapter.getView(0, null, tracks), 0, 0)
        settle(service)
        println("Opened VK, My music, tapped the first track: playing ${PlayingService.currentAudio()}: ${PlayingService.isPlaying}")
        show(activity, "vk")
        // Pops back to the VK section, which vkMenu still points at.
        activity.supportFragmentManager.popBackStackImmediate()
        vkMenu.performItemClick(vkMenu, 1, 1)
        settle(service)
        val news = (activity.supportFragmentManager.findFragmentById(R.id.menu_container) as app.landaria.player.vk.fragments.AbsHostFragment)
        // Waits until the news tab's list has rows.
        waitFor { news.currentFragment()?.listView?.adapter?.count ?: 0 > 0 }
        println("Opened VK, News:")
        show(activity, "vk_news")

        // The settings, from the menu: the preferences with their values
        while (activity.supportFragmentManager.popBackStackImmediate()) Unit
        (activity.getMenuFragment().view as ListView).let { it.performItemClick(it, 3, 3) }
        settle(service)
        println("Opened Settings:")
        show(activity, "settings")
    }


    /**
     * Polls for up to 10 seconds, running the main looper between checks; a condition still false
     * after that is not an error and the test goes on.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // One last idle, so what the condition's change posted also runs.
        ShadowLooper.idleMainLooper()
    }

    private fun show(activity: android.app.Activity, name: String) {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("Started ${activity.javaClass.name}")
        printTexts(root)

        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/$name.png")
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /** Runs what the app posted and its background work, and hands the service its started intents. */
    private fun settle(service: PlayingService) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // A hundred rounds of idling the main looper and draining started services, with 10 ms
        // sleeps, about a second in all, so background threads can post their results.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = app.nextStartedService ?: break
                // Only intents with an action are handed on, each with startId 1.
                if (intent.action != null) service.onStartCommand(intent, 0, 1)
            }
            Thread.sleep(10)
        }
    }

    private fun printTexts(view: View) {
        // Only TextViews that are shown and not empty print, buttons included, since Button
        // extends TextView.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

/** The list of the host's current tab. */
private fun app.landaria.player.vk.fragments.AbsHostFragment.currentFragment() =
        childFragmentManager.findFragmentById(R.id.tabContent) as app.landaria.player.Fragments.AbsListFragment<*, *, *>?
