package app.landaria.player

import app.landaria.player.Activities.ApkUrlsHolder
import app.landaria.player.Activities.CheckSiteException
import app.landaria.player.Activities.StoreActivity
import app.landaria.player.Activities.UpdateAvailableChecker
import app.landaria.player.Activities.downloadThemeFile
import app.landaria.player.Activities.extractRightLanguage
import app.landaria.player.Activities.loadPricesForTheme
import app.landaria.player.Activities.stripLeadingDigits
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.SERVER_PROPERTY
import app.landaria.player.Apis.models.StoreEntryData
import app.landaria.player.Apis.models.getThemeFile
import app.landaria.player.Apis.models.getThemeTempFile
import app.landaria.player.Helpers.GooglePlayPurchaseChecker
import java.io.File
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.solovyev.android.checkout.EmptyRequestListener

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun stripLeadingDigitsKeepsWhatFollowsTheFirstDigits() {
        // Drops the first two digits: 10345 gives 345 and 100 gives 0, while 12, which has nothing
        // after its two digits, stays 12.
        assertEquals(345, 10345.stripLeadingDigits(2))
        assertEquals(0, 100.stripLeadingDigits(2))
        assertEquals(12, 12.stripLeadingDigits(2))
    }

    @Test
    fun extractRightLanguagePicksTheUsersLanguageOrTheBestOther() {
        val text = "<en>Dark theme</en><ru>Тёмная тема</ru>"
        // The requested language's tag wins. For de with no de tag, the English text is chosen
        // over the Russian, and where a de tag exists it beats French. Untagged text comes back
        // whole, and an unclosed tag is returned as it stands.
        assertEquals("Тёмная тема", text.extractRightLanguage("ru"))
        assertEquals("Dark theme", text.extractRightLanguage("de"))
        assertEquals("Dunkel", "<fr>Sombre</fr><de>Dunkel</de>".extractRightLanguage("de"))
        assertEquals("Plain text", "Plain text".extractRightLanguage("en"))
        assertEquals("<en>Broken", "<en>Broken".extractRightLanguage("en"))
    }

    @Test
    fun needUpdateAnswersFalseAtOnceUnlessAnInstalledSupportedBuildIsOlder() {
        StandIns.install(app, "app.landaria.theme.old", 10101)
        StandIns.install(app, "app.landaria.theme.future", 10345)
        val holder = ApkUrlsHolder()
        // Every synchronous case must answer without going async, and blockingFirst reads that
        // immediate answer.
        fun sync(packages: List<String>) = holder.needUpdate(packages, "dark").also { assertFalse(it.isAsync) }.observable.blockingFirst()

        // No packages at all, or a package that isn't installed, gives false at once.
        assertFalse(sync(emptyList()))
        assertFalse(sync(listOf("app.landaria.theme.absent")))
        // Built for player 345, newer than this one (200)
        assertFalse(sync(listOf("app.landaria.theme.future")))

        // Without the URLs the answer comes from the server: dark is 10150 there
        StandIns.servers
        // With apkUrls still unset, the old build makes the holder ask the server, which lists
        // dark at 10150, above the installed 10101.
        val async = holder.needUpdate(listOf("app.landaria.theme.old"), "dark")
        assertTrue(async.isAsync)
        assertTrue(async.observable.blockingFirst())

        // Once apkUrls is set, the answer comes from it: the same 10101 needs no update, but 10102
        // does.
        holder.apkUrls = JSONObject().put("dark", JSONObject().put("version", 10101)).toString()
        assertFalse(sync(listOf("app.landaria.theme.old")))
        holder.apkUrls = JSONObject().put("dark", JSONObject().put("version", 10102)).toString()
        assertTrue(sync(listOf("app.landaria.theme.old")))
    }

    @Test
    fun isUpdateAvailableForANewerOrRequiredVersionOnly() {
        val checker = UpdateAvailableChecker(10101, "dark")
        fun json(theme: JSONObject) = JSONObject().put("dark", theme).toString()
        // With 10101 installed, a listed 10102 is newer and an equal version is not. An older
        // 10000 counts only with update_required. Another theme's entry or text that isn't JSON
        // gives false.
        assertTrue(checker.isUpdateAvailable(json(JSONObject().put("version", 10102))))
        assertFalse(checker.isUpdateAvailable(json(JSONObject().put("version", 10101))))
        assertTrue(checker.isUpdateAvailable(json(JSONObject().put("version", 10000).put("update_required", true))))
        assertFalse(checker.isUpdateAvailable(JSONObject().put("neon", JSONObject().put("version", 10200)).toString()))
        assertFalse(checker.isUpdateAvailable("not json"))
    }

    @Test
    fun licenceAnswersAreRefusalsOrErrors() {
        StandIns.servers
        assertFalse(LandariaApi.checkThemeLicense("NEON-1", "Neon", null))
        assertFalse(LandariaApi.checkPlayerLicense("KEY-1", "bind"))

        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("maintenance"))
        server.start()
        val setting = System.getProperty(SERVER_PROPERTY)
        // Points the API at the mock server for this one call; the finally block restores the
        // setting even if the call or an assertion fails.
        System.setProperty(SERVER_PROPERTY, "127.0.0.1:${server.port}")
        try {
            LandariaApi.checkPlayerLicense("KEY-1", null)
            fail("an unknown answer is an error")
        } catch (e: IOException) {
            // An answer that is neither an acceptance nor a refusal raises an IOException that
            // names the body.
            assertEquals("Unknown server response maintenance", e.message)
        } finally {
            System.setProperty(SERVER_PROPERTY, setting)
            server.shutdown()
        }
        // The key is the first form field of the request body.
        assertEquals("key=KEY-1", server.takeRequest().body.readUtf8().substringBefore('&'))
    }

    @Test
    fun themeDownloadRenamesTheTemporaryFileOrFails() {
        val servers = StandIns.servers
        val url = "http://${System.getProperty(SERVER_PROPERTY)}/themes/app.landaria.theme.dark.apk"
        // toList collects every progress value, and the last one must be 100.
        val progress = downloadThemeFile("dark", url).toList().blockingGet()
        assertEquals(100, progress.last())
        assertArrayEquals(servers.api.themeFile(servers.api.themes[0]), getThemeFile("dark").readBytes())
        // On success the temporary file is renamed into place, so only the final file and the
        // dark.json beside it remain.
        assertFalse(getThemeTempFile("dark").exists())
        val info = JSONObject(File(getThemeFile("dark").parentFile, "dark.json").readText())
        assertEquals("app.landaria.theme.dark", info.getString("package"))

        // A theme file that can't be replaced: the download stays in the temporary file
        File(getThemeFile("neon"), "locked").apply { parentFile!!.mkdirs(); writeText("") }
        // A non-empty directory sits where the neon theme file should go, so the rename fails.
        // ignoreElements keeps only the error, and blockingGet returns it.
        val error = downloadThemeFile("neon", url).ignoreElements().blockingGet()
        assertEquals("Unable to move file", error!!.message)
        assertTrue(getThemeTempFile("neon").exists())
    }

    @Test
    fun aPaidThemeWithoutAProductIsPricedAsTheOthers() {
        StandIns.servers
        StandIns.bindBilling(app)
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        // A paid theme with no Play product is priced through the activation check, which fails
        // for a theme that was never activated.
        val theme = StoreEntryData("plain", "Plain", type = "paid")
        var failure: CheckSiteException? = null
        // The failure listener records an error only for this theme; the other entries and the
        // success callback are ignored.
        store.loadPricesForTheme(emptyList(), emptyList(), listOf(theme), { _, _ -> }, { entry, _, e, _ -> if (entry == theme) failure = e },
                GooglePlayPurchaseChecker(store, EmptyRequestListener(), emptyMap()))
        StandIns.waitFor { failure != null }
        assertEquals("Theme wasn't activated before by a code or bind", failure!!.message)
    }
}
