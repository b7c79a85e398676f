package app.landaria.player

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.landaria.player.Activities.AllInclusiveActivity
import app.landaria.player.Activities.StoreActivity
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.models.getThemeFile
import app.landaria.player.vk.api.GeniusWebViewController
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun allInclusiveOfferShowsThePriceAndItsPurchaseStaysUnpaid() {
        val billing = StandIns.bindBilling(app)
        val activity = Robolectric.buildActivity(AllInclusiveActivity::class.java).setup().get()
        val price = activity.findViewById<TextView>(R.id.priceTextView)
        StandIns.waitFor { price.text.toString() != app.getString(R.string.price_unknown) }
        assertEquals("Buy for $4.99", price.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.answerInTwentyFourHours).text.toString().contains("support@player.example"))

        // The click should log one analytics event and send one purchase request for the
        // all-inclusive SKU, yet the activity stays open because nothing is paid.
        activity.findViewById<View>(R.id.buttonBuyLinearLayout).performClick()
        StandIns.waitFor { billing.purchaseRequests.isNotEmpty() }
        assertEquals(listOf("purchases_all_inclusive_clicked"), App.analytics.events)
        assertEquals(listOf("landaria_all_inclusive"), billing.purchaseRequests)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aPurchaseThatTheTestSetsLaunchesPremium() {
        val billing = StandIns.bindBilling(app)
        // Seeded before the activity exists, so the activity's first purchase check finds the
        // signed purchase.
        StandIns.purchase(app, billing, "landaria_all_inclusive")

        val activity = Robolectric.buildActivity(AllInclusiveActivity::class.java).setup().get()
        // On finding the purchase, the activity finishes by itself, shows the toast and sets the
        // purchased flag in the app's prefs.
        StandIns.waitFor { activity.isFinishing }
        assertEquals(app.getString(R.string.premium_purchased), ShadowToast.getTextOfLatestToast())
        assertTrue(App.prefs().getBoolean("purchased_landaria_all_inclusive", false))
    }

    @Test
    fun themeStoreFromTheMenuListsChecksAndDownloadsThemes() {
        // Reading the property starts the servers if no earlier test has done so.
        StandIns.servers
        StandIns.bindBilling(app)
        // The dark theme's build 10101 is installed; the store has 10150
        StandIns.install(app, "app.landaria.theme.dark", 10101)
        // An activation of the neon theme, which the licence server refuses
        val secure = app.getSharedPreferences("secure", 0)
        // commit rather than apply, so the values are written before the main activity reads them.
        secure.edit().putString("neon_activation_status", "ok").putString("neon_activation_code", "NEON-1").commit()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = main.getMenuFragment().view as ListView
        // Menu position 2 opens the store; the shadow records the started intent instead of
        // running it.
        menu.performItemClick(null, 2, 2)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StoreActivity::class.java.name, intent.component!!.className)

        val store = Robolectric.buildActivity(StoreActivity::class.java, intent).setup().visible().get()
        val list = store.findViewById<ListView>(R.id.themesList)
        // Rows are built from the adapter each time, so each call reflects the adapter's current
        // data.
        fun row(position: Int) = list.adapter.getView(position, null, list)
        fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
        // Waits for both themes, the neon price from billing and the dark theme's update badge,
        // because these arrive by separate paths.
        StandIns.waitFor { list.adapter.count == 2 && text(row(1), R.id.themePrice) == "$0.99" && text(row(0), R.id.themeBadge).isNotEmpty() && row(0).findViewById<View>(R.id.themeBadge).visibility == View.VISIBLE }

        assertEquals(listOf("Dark", "A dark theme for the night", "Free", "Download"),
                listOf(text(row(0), R.id.themeTitle), text(row(0), R.id.themeDescription), text(row(0), R.id.themePrice), text(row(0), R.id.themeButton)))
        assertEquals(listOf("Neon", "Bright neon colours", "$0.99", "Buy"),
                listOf(text(row(1), R.id.themeTitle), text(row(1), R.id.themeDescription), text(row(1), R.id.themePrice), text(row(1), R.id.themeButton)))
        // The licence server's refusal has removed the stored neon activation.
        assertNull(secure.getString("neon_activation_status", null))

        // Downloading the dark theme should save the server's exact bytes, show a toast and hide
        // the update badge.
        row(0).findViewById<Button>(R.id.themeButton).performClick()
        StandIns.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.theme_downloaded), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(StandIns.servers.api.themeFile(StandIns.servers.api.themes[0]), getThemeFile("dark").readBytes())
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.themeBadge).visibility)
    }

    @Test
    fun theWorkerServerGetsLyricsFromTheLyricsSite() {
        val worker = StandIns.servers.worker
        // Cleared so that the poll below sees only this session's answer.
        worker.answers.clear()
        val session = LandariaApi.connectWebSocketWorker(GeniusWebViewController())
        // Waits up to ten seconds for the worker to receive the app's reply; a null means none
        // came, and the !! fails the test.
        val answer = JSONObject(worker.answers.poll(10, TimeUnit.SECONDS)!!)
        // Close code 1000 is the normal WebSocket closure.
        session.webSocket.close(1000, null)

        assertEquals("lyrics", answer.getString("method"))
        val found = JSONArray(answer.getString("response")).getJSONObject(0)
        assertEquals("Twinkle, Twinkle, Little Star Lyrics", found.getString("title"))
        assertTrue(found.getString("lyrics").startsWith("Twinkle, twinkle, little star,\nHow I wonder what you are!"))
    }

    @Test
    fun reopenedStoreShowsTheUpdateFlagAndTheDescriptionsInTheAppsLanguage() {
        StandIns.servers
        StandIns.bindBilling(app)
        StandIns.install(app, "app.landaria.theme.dark", 10101)
        // The theme descriptions are picked from their tagged text by this language.
        App.prefs().edit().putString("language", "ru").commit()
        // the second time the theme files come from the cache, kept for an hour
        repeat(2) {
            // Built fresh in each round: the first round fetches the theme files from the server,
            // the second reads them from the cache, and both must show the badge and the Russian
            // text.
            val store = Robolectric.buildActivity(StoreActivity::class.java).setup().visible()
            val list = store.get().findViewById<ListView>(R.id.themesList)
            StandIns.waitFor { list.childCount == 2 && list.getChildAt(0).findViewById<View>(R.id.themeBadge).visibility == View.VISIBLE }
            assertEquals("Тёмная тема для ночи", list.getChildAt(0).findViewById<TextView>(R.id.themeDescription).text.toString())
            // Torn down so that the second round creates a new activity instead of resuming this
            // one.
            store.pause().stop().destroy()
        }
    }
}
