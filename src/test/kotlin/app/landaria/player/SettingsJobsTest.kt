/*
 * Drives the settings screen of MainActivity end to end under Robolectric. Each test builds the
 * activity and opens settings from the menu list. It then clicks rows, picks list items or presses
 * buttons in dialog fragments found by tag. Finally it checks row subtitles, saved preferences and
 * the activities or services started. Every helper reads the shared controller, so openSettings
 * must run before row, dialog, pick or press, and close tears that controller down after each
 * test. The main looper is idled after each action so posted fragment transactions and dialog
 * shows have run before anything is asserted.
 */
package app.landaria.player

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.graphics.Bitmap
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Helpers.securePreferences
import app.landaria.player.Views.Compound.CompoundCheckboxPref
import app.landaria.player.Views.Compound.CompoundItemPref
import app.landaria.player.Views.Compound.CompoundListPref
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.Datas.states.LibraryState
import app.landaria.player.Helpers.CoverDatabase
import app.landaria.player.Services.PlayingService
import app.landaria.player.Utils.CoverKeys
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.plugin.VkMenuComponent
import org.greenrobot.eventbus.EventBus
import org.robolectric.annotation.GraphicsMode
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Fragments.AbsTracksFragment
import app.landaria.player.sources.LocalAudioSource
import app.landaria.player.Helpers.playlistDb
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Set by openSettings, which every test here calls; close relies on that, since reading an
     * unset lateinit throws.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /** The main screen stops as when the app is left, closing what it opened. */
    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /** Opens the settings from the main menu, as a user does. */
    private fun openSettings(): PrefFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        (controller.get().getMenuFragment().view as ListView).performItemClick(null, 3, 3)
        ShadowLooper.idleMainLooper()
        return settings()
    }

    /** Opens the settings of a build from the site (not Google Play's). */
    private fun openSiteBuildSettings() {
        // The flag is false only while the screen is being opened. The finally block puts it back
        // even if opening throws, so later tests see the default build.
        BuildConfig.GOOGLE_PLAY_VERSION = false
        try {
            openSettings()
        } finally {
            BuildConfig.GOOGLE_PLAY_VERSION = true
        }
    }

    /**
     * Left untyped because the container can hold another fragment; after a VK login it holds a
     * VkMenuComponent.
     */
    private fun settingsSection() = controller.get().supportFragmentManager.findFragmentById(R.id.menu_container)

    private fun settings() = settingsSection() as PrefFragment

    /**
     * Needs the fragment's view to exist; an id missing from the layout gives null, which fails at
     * its first use.
     */
    private fun row(id: Int) = settings().view!!.findViewById<CompoundItemPref>(id)

    /** The row titled [title], for rows without an id. */
    private inline fun <reified T : CompoundItemPref> titled(title: Int): T =
            views(settings().view!!).filterIsInstance<T>().first { it.textTitle.text == app.getString(title) }

    private fun subTitle(id: Int) = row(id).textSubTitle.text.toString()

    private fun click(id: Int) {
        row(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The cast fails if no fragment carries the tag, and dialog!! fails if it is not showing yet.
     */
    private fun dialog(tag: String): Dialog = (controller.get().supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    private fun pick(tag: String, position: Int) {
        // Only list-style AlertDialogs work here; the item id passed is the position itself.
        val list = (dialog(tag) as AlertDialog).listView
        list.performItemClick(null, position, position.toLong())
        ShadowLooper.idleMainLooper()
    }

    private fun press(tag: String, button: Int) {
        (dialog(tag) as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsFromTheMenuShowTheirSectionsAndValues() {
        openSettings()
        // The defaults as shown with no saved preferences, for example the cover size 600 shown as
        // "600x600".
        assertEquals("600x600", subTitle(R.id.prefCoverSize))
        assertEquals("70%", subTitle(R.id.prefCoverQuality))
        assertEquals("1000ms", subTitle(R.id.prefCrossFadeLength))
        assertEquals("/", subTitle(R.id.prefScanFolder))
        assertEquals("Default", subTitle(R.id.prefEncodings))
        assertEquals("Default", subTitle(R.id.prefAudioOutput))
        assertEquals(app.filesDir.path + "/covers", subTitle(R.id.prefAlbumArtFolder))
        assertEquals("Sensitivity: 0", subTitle(R.id.prefSensorValue))
        assertEquals("500", subTitle(R.id.prefBufferSize))
        // By default the menu-items row lists all five sections joined with ", ".
        assertEquals("Library, VK, Theme store, Settings, Sleep timer", titled<CompoundListPref>(R.string.menu_items).textSubTitle.text.toString())
        // The About row has no subtitle; its first child's text carries the version.
        assertEquals("About v. 1.2.0", (settings().view!!.findViewById<View>(R.id.prefAbout) as android.view.ViewGroup)
                .getChildAt(0).let { (it as android.widget.TextView).text.toString() })
    }

    @Test
    fun clicksOpenTheirScreensDialogsAndLinks() {
        openSettings()
        // Each nextStartedActivity read takes the oldest unread intent, so each is read straight
        // after the click that started it.
        val shadow = shadowOf(controller.get())
        click(R.id.prefSkins)
        assertEquals("app.landaria.player.Activities.StoreActivity", shadow.nextStartedActivity.component!!.className)
        click(R.id.prefFaq)
        assertEquals("https://player.example/faq", shadow.nextStartedActivity.dataString)
        click(R.id.prefShareApp)
        // Sharing ends in the error toast here rather than a started activity.
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        click(R.id.prefContact)
        // Contact starts a chooser, not a mail app directly.
        assertEquals(Intent.ACTION_CHOOSER, shadow.nextStartedActivity.action)
        click(R.id.prefLicenses)
        assertNotNull(dialog("LicenseDialog"))
        // the covers cache: asked first
        click(R.id.prefCoversDeleteCache)
        assertNotNull(dialog("SureDialog"))
    }

    @Test
    fun dialogsChangeTheSettings() {
        openSettings()
        click(R.id.prefElementsColor)
        // Position 2 is the colour 0xFF43A047. It is saved as an int under "intColor" and set as
        // mainColor, and the subtitle shows it without alpha as "#43A047".
        pick("ColorPickerDialog", 2)
        assertEquals("#43A047", subTitle(R.id.prefElementsColor))
        assertEquals(0xFF43A047.toInt(), App.prefs().getInt("intColor", 0))
        assertEquals(0xFF43A047.toInt(), AbsMainActivity.mainColor)

        // scan folders (925): "/" and a folder opened from it
        click(R.id.prefScanFolder)
        // The folder list is found by walking the dialog's view tree, because the chooser is not a
        // list-style AlertDialog.
        val folders = find<ListView>(dialog("FoldersChooserDialog").window!!.decorView)
        // The "tmp" entry is looked up by name because its position depends on what the folder
        // holds.
        val tmp = (0 until folders.adapter.count).first { folders.adapter.getItem(it) == "tmp" }
        folders.performItemClick(null, tmp, 0)
        press("FoldersChooserDialog", AlertDialog.BUTTON_POSITIVE)
        // Both the starting folder and the clicked one are saved, and the subtitle joins them with
        // ", ".
        assertEquals(setOf("/", "/tmp"), App.prefs().getStringSet("scanfolder2", null))
        assertEquals("/, /tmp", subTitle(R.id.prefScanFolder))
        // the covers folder (835), made when chosen
        App.prefs().edit().putString("folderalbumart", app.filesDir.path + "/art").commit()
        click(R.id.prefAlbumArtFolder)
        press("FoldersChooserDialog", AlertDialog.BUTTON_POSITIVE)
        assertTrue(java.io.File(app.filesDir, "art").isDirectory)
        assertEquals(app.filesDir.path + "/art", subTitle(R.id.prefAlbumArtFolder))

        click(R.id.prefPowerSaving)
        pick("PowerSavingDialog", 0)
        assertTrue(App.prefs().getBoolean("powersaving", false))
        assertTrue(controller.get().isPowerSavingEnabled())
        // animations taken out of power saving, then put back under it
        pick("PowerSavingDialog", 1)
        assertTrue(row(R.id.prefAnimateList).isEnabled)
        pick("PowerSavingDialog", 1)
        assertFalse(row(R.id.prefAnimateList).isEnabled)
    }

    @Test
    fun seekPreferencesReachTheServiceAndBass() {
        openSettings()
        // Sets the first SeekBar in the dialog directly and confirms, as if the user had dragged
        // it.
        fun seek(id: Int, value: Int) {
            click(id)
            find<SeekBar>(dialog("PrefSeekDialog").window!!.decorView).progress = value
            press("PrefSeekDialog", AlertDialog.BUTTON_POSITIVE)
        }
        seek(R.id.prefCoverSize, 800)
        assertEquals("800x800", subTitle(R.id.prefCoverSize))
        assertEquals(800, App.prefs().getInt("coversize", 0))
        seek(R.id.prefCrossFadeLength, 2000)
        // Drains every started service until none is left; last() is the newest and throws if none
        // was started.
        val service = generateSequence { shadowOf(app).nextStartedService }.last()
        // A cross-fade change reaches the service as a SettingsChanged action carrying the key and
        // an int value.
        assertEquals(listOf("app.landaria.player.action.SettingsChanged", "crossfadelength", 2000),
                listOf(service.action, service.getStringExtra("Landaria.Key"), service.getIntExtra("Landaria.SettingsValueint", 0)))
        seek(R.id.prefBufferSize, 700)
        assertEquals("700", subTitle(R.id.prefBufferSize))
        // The queue was drained above, so the next started service is the one the buffer change
        // caused.
        assertEquals("app.landaria.player.action.reload_track", shadowOf(app).nextStartedService.action)
    }

    /**
     * The first match in pre-order, which can be the given view itself.
     */
    private inline fun <reified T : View> find(view: View): T = views(view).filterIsInstance<T>().first()

    /**
     * Lazy depth-first pre-order walk: a view, then each child's subtree in index order.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
            ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    @Test
    fun theSiteBuildsBuyLinkOpensTheDeveloperSectionAtItsFourthLongPress() {
        // A promo flag and a key saved beforehand make the key row show "KEY-1".
        securePreferences().putString("promo", "ok")
        securePreferences().putString("code", "KEY-1")
        openSiteBuildSettings()
        assertEquals("KEY-1", subTitle(R.id.prefKey))
        click(R.id.prefOnSite)
        assertEquals("https://player.example/buy?package=app.landaria.player&lang=en", shadowOf(controller.get()).nextStartedActivity.dataString)
        // Three long presses are not enough; the reset row is still absent from the layout.
        repeat(3) { row(R.id.prefOnSite).performLongClick() }
        assertEquals(null, settings().view!!.findViewById<View>(R.id.resetLicenseKey))
        // The fourth long press adds the developer rows used below.
        row(R.id.prefOnSite).performLongClick()
        click(R.id.resetLicenseKey)
        // Resetting the licence writes "no" to promo and the key row falls back to "No key!".
        assertEquals("no", securePreferences().getString("promo"))
        assertEquals("No key!", subTitle(R.id.prefKey))
        click(R.id.prefIncrementDayInstall)
        // One click raises the day counter from 0 to 1.
        assertEquals("Day from install: 1", subTitle(R.id.prefIncrementDayInstall))
        click(R.id.resetMarketingDialog)
        assertTrue(App.prefs().contains("marketing_dialog_disabled_at"))
    }

    @Test
    fun languageAndEncodingChangesRecreateAndResetTheLibrary() {
        StandIns.servers
        // One track in the library gives the encoding change something to reset.
        playlistDb().replaceTracks(listOf(LocalAudio("/music/a.wav", "A", "X", null, null, 5, 0)))
        openSettings()
        click(R.id.prefEncodings)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // List position 1 is "Russian - Cp1251".
        assertEquals("Russian - Cp1251", subTitle(R.id.prefEncodings))
        // Waits until the track table is empty, the encoding change having reset the library.
        StandIns.waitFor { playlistDb().tracks().isEmpty() }
        // The default locale is saved here and restored after the check, so later tests keep it.
        val locale = java.util.Locale.getDefault()
        click(R.id.prefLanguages)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        // Position 1 of the language list is German, applied to the app's configuration.
        assertEquals("de", app.resources.configuration.locales[0].language)
        java.util.Locale.setDefault(locale)
        assertEquals("Deutsch - de", subTitle(R.id.prefLanguages))
    }

    @Test
    fun theSiteBuildChecksForUpdates() {
        StandIns.servers
        openSiteBuildSettings()
        click(R.id.prefCheckUpdates)
        // The site build's update check ends, with nothing newer, in the no_update toast.
        StandIns.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_update) }
    }

    @Test
    fun dialogsRestoredAfterRecreationGetTheirListenersBack() {
        openSettings()
        click(R.id.prefElementsColor)
        // Recreating with the dialog open restores the DialogFragment. The pick below only updates
        // the row if the restored dialog got its listener back.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        pick("ColorPickerDialog", 4)
        // Position 4 is the colour shown as "#8E24AA".
        assertEquals("#8E24AA", subTitle(R.id.prefElementsColor))
        click(R.id.prefPowerSaving)
        controller.recreate()
        ShadowLooper.idleMainLooper()
        pick("PowerSavingDialog", 0)
        // After the second recreation, position 0 still reaches the screen and ticks the row's
        // checkbox.
        assertTrue(find<android.widget.CheckBox>(row(R.id.prefPowerSaving)).isChecked)
    }

    @Test
    fun vkPreferencesComeBeforeAboutAndKeepTheCacheFolder() {
        openSettings()
        val outer = settings().view!!.findViewById<android.view.ViewGroup>(R.id.linearOuterPrefs)
        // The VK folder row's parent sits two children before the About row in linearOuterPrefs.
        assertEquals(outer.indexOfChild(settings().view!!.findViewById(R.id.prefAbout)) - 2, outer.indexOfChild(row(R.id.prefVkFolder).parent as View))
        // While logged out, the logout row is titled as authorization.
        assertEquals(app.getString(R.string.authorization), row(R.id.prefVkLogout).textTitle.text.toString())
        click(R.id.prefVkFolder)
        // The VK folder chooser uses its own tag, apart from the other folder choosers.
        press("FoldersChooserDialog_vk", AlertDialog.BUTTON_POSITIVE)
        // Confirming saves the folder under "foldertracks" and creates it on disk.
        val folder = App.prefs().getString("foldertracks", null)!!
        assertTrue(java.io.File(folder).isDirectory)
        assertEquals(folder, subTitle(R.id.prefVkFolder))
    }

    @Test
    fun trackRowsShowTheFieldsChosenInTheSettings() {
        openSettings()
        // Top field 4, bottom 0 and additional 1 give the texts "01:15", "" and "A" for a
        // 75-second track titled "A".
        App.prefs().edit().putInt("topfield_pos", 4).putInt("bottomfield_pos", 0).putInt("additionalfield_pos", 1).commit()
        val audios = LocalAudioSource(listOf(LocalAudio("/music/a.wav", "A", "X", null, null, 75, 0)), LibraryState())
        val row = AbsTracksFragment.TracksAdapter(app, audios).getView(0, null, ListView(app))
        val texts = listOf(android.R.id.text1, android.R.id.text2, R.id.textAdditional).map { row.findViewById<android.widget.TextView>(it).text.toString() }
        // Written after the texts are read but before the assertion, so these positions are left
        // even if the check fails.
        App.prefs().edit().putInt("topfield_pos", 1).putInt("bottomfield_pos", 2).putInt("additionalfield_pos", 3).commit()
        assertEquals(listOf("01:15", "", "A"), texts)
    }

    @Test
    fun theServicesOptionsHaveRowsThatTellIt() {
        openSettings()
        // The notification option is on with no saved preference.
        assertTrue(find<CheckBox>(titled<CompoundCheckboxPref>(R.string.oreo_notif)).isChecked)
        titled<CompoundCheckboxPref>(R.string.scrobble).performClick()
        assertTrue(App.prefs().getBoolean("scrobble", false))
        // Takes the newest started service, the one the scrobble toggle caused.
        val service = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(listOf("app.landaria.player.action.SettingsChanged", "scrobble", true),
                listOf(service.action, service.getStringExtra("Landaria.Key"), service.getBooleanExtra("Landaria.SettingsValue", false)))
    }

    @Test
    fun menuItemsShowTheCheckedSections() {
        openSettings()
        val menuItems = titled<CompoundListPref>(R.string.menu_items)
        menuItems.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 2 is Theme store; unchecking it drops it from the subtitle once OK is pressed.
        dialog.listView.performItemClick(null, 2, 2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Library, VK, Settings, Sleep timer", menuItems.textSubTitle.text.toString())
    }

    /** Fresco decodes the cover into reused bitmaps, which only Robolectric's native graphics give. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theElementsTakeThePlayingCoversColourWhileColourOfTheCoverIsOn() {
        val audio = LocalAudio(app.filesDir.path + "/a.wav", "A", "X", null, null, 5, 0)
        playlistDb().replaceTracks(listOf(audio))
        // A playlist and index 0 make this track the one playing.
        PlayingService.playlist = LibraryState().createList()
        PlayingService.indexTrack = 0
        val cover = java.io.File(app.filesDir, "cover.png")
        // An 8x8 PNG filled with 0xFF43A047, so its average colour is that colour.
        cover.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF43A047.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Stores the cover under the first key for the track, where the cover lookup finds it.
        CoverDatabase.getInstance().insert(CoverKeys.keysFor(audio, true).first(), cover.path, null, false, 8, 8, 0)
        openSettings()
        // The track-changed event makes the screen read the playing cover and take its colour.
        EventBus.getDefault().post(ActionEvent("app.landaria.player.action.TrackChanged"))
        StandIns.waitFor { AbsMainActivity.mainColor == 0xFF43A047.toInt() }
        click(R.id.prefUseAverageColor)
        // Clicking the row turns the cover colour off, and mainColor goes to 0xFF1E88E5.
        assertEquals(0xFF1E88E5.toInt(), AbsMainActivity.mainColor)
    }

    @Test
    fun logInToVkInTheSettingsSignsInThroughTheVkSection() {
        openSettings()
        // While logged out, this row signs in and the menu container switches to the VK section.
        click(R.id.prefVkLogout)
        assertTrue(VkAccount.getInstance().isLoggedIn)
        assertTrue(settingsSection() is VkMenuComponent)
    }
}
