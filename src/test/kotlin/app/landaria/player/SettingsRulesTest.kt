/*
 * Checks the rules behind the settings screen rather than its clicks. It covers PrefFragment's
 * static language and encoding lookups, the subtitle format, the timing values written when
 * preferences change, power-saving row states, the bind dialog's outcome mapping and the app's
 * AlertDialog arguments. prefs is the shared preferences object, so a write in one step feeds the
 * read in the next. The controller stays null in tests that build no MainActivity, and close tears
 * one down only if it was set.
 */
package app.landaria.player

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.view.View
import android.widget.TextView
import app.landaria.player.Dialogs.AlertDialog
import app.landaria.player.Dialogs.BaseBoundKeyDialog
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Views.Compound.CompoundItemPref
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val prefs = App.prefs()

    /**
     * Nullable because bindResultsMapByTheMode uses a plain FragmentActivity that close does not
     * manage.
     */
    private var controller: ActivityController<MainActivity>? = null

    /** The main screen stops as when the app is left, closing what it opened. */
    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun openSettings(): PrefFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        (activity.getMenuFragment().view as ListView).performItemClick(null, 3, 3)
        ShadowLooper.idleMainLooper()
        // Idling the looper above has committed the transaction, so the settings fragment is
        // already in menu_container.
        return activity.supportFragmentManager.findFragmentById(R.id.menu_container) as PrefFragment
    }

    private fun PrefFragment.row(id: Int) = view!!.findViewById<CompoundItemPref>(id)

    @Test
    fun languageAndEncodingComeFromTheirSettingsOrTheLanguage() {
        // With no language saved, the default language "en" is used and the encoding is "Default",
        // which has no charset.
        assertEquals("en", PrefFragment.getLanguage())
        assertEquals("Default", PrefFragment.getEncodingTitle(prefs))
        assertNull(PrefFragment.getEncodingCharset(prefs))
        prefs.edit().putString("language", "Deutsch - de").commit()
        assertEquals("de", PrefFragment.getLanguage())
        assertNull(PrefFragment.getEncodingCharset(prefs))
        // Russian brings its encoding, which is then saved
        prefs.edit().putString("language", "Русский - ru").commit()
        assertEquals("Cp1251", PrefFragment.getEncodingCharset(prefs))
        assertEquals("Russian - Cp1251", prefs.getString("encoding", null))
        assertEquals("Russian - Cp1251", PrefFragment.getEncodingTitle(prefs))
        // The charset is the part after " - ", so "Unicode - UTF-8" gives "UTF-8"; "Default" gives
        // null.
        prefs.edit().putString("encoding", "Unicode - UTF-8").commit()
        assertEquals("UTF-8", PrefFragment.getEncodingCharset(prefs))
        prefs.edit().putString("encoding", "Default").commit()
        assertNull(PrefFragment.getEncodingCharset(prefs))
    }

    @Test
    fun scanFoldersShowAtMostThree() {
        val settings = openSettings()
        // Four folders give only the first three, in the set's order, joined with ", ".
        settings.updateScanFolderSubTitle(linkedSetOf("/a", "/b", "/c", "/d"))
        assertEquals("/a, /b, /c", settings.row(R.id.prefScanFolder).textSubTitle.text.toString())
        settings.updateScanFolderSubTitle(emptySet())
        assertEquals("", settings.row(R.id.prefScanFolder).textSubTitle.text.toString())
    }

    @Test
    fun theTestWindowOpensAfterTheWaitAndLastsItsSteps() {
        openSettings()
        val before = System.currentTimeMillis()
        // Committing with the settings open makes the screen write the window. With timeout
        // position 3 and no wait position saved, it starts 300000 ms from now (2 s allowed for
        // elapsed time) and lasts 15000 ms.
        prefs.edit().putInt("play_nbo_test_timeout_pos", 3).putBoolean("play_nbo_test_active", true).commit()
        val start = prefs.getLong("play_nbo_test_bound_start_time", 0)
        assertTrue(start - before in 300_000L..302_000L)
        assertEquals(15_000L, prefs.getLong("play_nbo_test_bound_end_time", 0) - start)
        // Wait position 2 gives a 10000 ms wait, and timeout position 0 a 300000 ms window.
        prefs.edit().putInt("play_nbo_test_wait_pos", 2).putInt("play_nbo_test_timeout_pos", 0).commit()
        val start2 = prefs.getLong("play_nbo_test_bound_start_time", 0)
        assertTrue(start2 - before in 10_000L..12_000L)
        assertEquals(300_000L, prefs.getLong("play_nbo_test_bound_end_time", 0) - start2)
        // turning the test off keeps the window
        prefs.edit().putBoolean("play_nbo_test_active", false).putInt("play_nbo_test_wait_pos", 5).commit()
        assertEquals(start2, prefs.getLong("play_nbo_test_bound_start_time", 0))
    }

    @Test
    fun powerSavingDisablesThePreferencesItCovers() {
        // Power saving on with powercolors off disables the animation and phone-art rows but
        // leaves the average-colour row enabled.
        prefs.edit().putBoolean("powersaving", true).putBoolean("powercolors", false).commit()
        val settings = openSettings()
        assertFalse(settings.row(R.id.prefAnimateList).isEnabled)
        assertFalse(settings.row(R.id.prefDownloadArtPhone).isEnabled)
        assertTrue(settings.row(R.id.prefUseAverageColor).isEnabled)
        // Power saving off enables the animation row again.
        settings.onClickPowerSave("powersaving", false)
        assertTrue(settings.row(R.id.prefAnimateList).isEnabled)
        // With powercolors on, power saving also disables the average-colour row.
        prefs.edit().putBoolean("powercolors", true).commit()
        settings.onClickPowerSave("powersaving", true)
        assertFalse(settings.row(R.id.prefUseAverageColor).isEnabled)
    }

    /** Answers the bind with [answer]. */
    class AnsweringBoundKeyDialog : BaseBoundKeyDialog() {
        var answer = false
        var result: String? = null
        override val account: String? = "gp_bound@example.com"
        /**
         * Ignores the account and key and emits the preset answer once.
         */
        override fun createBindTask(account: String?, key: String): Observable<Boolean> = Observable.just(answer)
        override fun onBindSuccess() { result = "success" }
        override fun onBindFailure() { result = "failure" }
    }

    @Test
    fun bindResultsMapByTheMode() {
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        fun bind(bindElseAlready: Boolean, answer: Boolean): String? {
            val dialog = AnsweringBoundKeyDialog()
            // The flag picks between binding a key and checking an existing bind.
            dialog.arguments = android.os.Bundle().apply { putBoolean("bindElseAlready", bindElseAlready) }
            dialog.answer = answer
            dialog.show(activity.supportFragmentManager, "bind")
            ShadowLooper.idleMainLooper()
            // Delivers an OK result carrying an account name, which starts the bind task.
            dialog.onActivityResult(423, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@example.com"))
            // The outcome is either a callback result or a toast, whichever comes.
            StandIns.waitFor { dialog.result != null || ShadowToast.shownToastCount() > 0 }
            dialog.dismiss()
            ShadowLooper.idleMainLooper()
            // Toasts are reset after reading, so the next call's toast count starts at zero.
            return dialog.result ?: ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
        }
        // Bind mode: true gives success. Check mode: true gives failure, false gives the
        // wrong-bind toast.
        assertEquals("success", bind(true, true))
        assertEquals("failure", bind(false, true))
        assertEquals(app.getString(R.string.error_bound_is_wrong), bind(false, false))
        // the generic error, not a track's
        assertEquals("Something went wrong, please try again", bind(true, false))
    }

    @Test
    fun alertDialogShowsWhatItsArgumentsSay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        fun show(dialog: AlertDialog): View {
            // executePendingTransactions makes the dialog's view exist before it is read.
            dialog.show(activity.supportFragmentManager, null)
            activity.supportFragmentManager.executePendingTransactions()
            return dialog.view!!
        }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        // no right-button text: the layout's stays; no left button: kept invisible; no title
        var view = show(AlertDialog.newInstance(R.string.error, false, showTitle = false))
        assertEquals(app.getString(R.string.error), view.text(R.id.textSubTitle))
        assertEquals(app.getString(R.string.sure), view.text(R.id.buttonSure))
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.buttonNo).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.textTitle).visibility)

        // The second argument shows the left button, the third replaces the right button's text,
        // and the title shows when showTitle is not passed.
        view = show(AlertDialog.newInstance(R.string.error, true, R.string.successfully))
        assertEquals(app.getString(R.string.successfully), view.text(R.id.buttonSure))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.buttonNo).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.textTitle).visibility)
    }
}
