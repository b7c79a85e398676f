/*
 * Drives the VK tracks screen of a Robolectric MainActivity from end to end. Each test logs in a
 * local account, shows TracksVkFragment in the menu container and waits until its adapter lists
 * three tracks. It then taps a row or fires one of MultipleActionVkController's actions. Results
 * are read from PlayingService, VkDB's kept addresses and files, the app preferences, the posted
 * notifications, the files under the rule's folder and the JSON in the VK server's data. Tests
 * that tap to play call rule.create() before showing the list, and every tap ends with
 * rule.settle().
 */
package app.landaria.player.vk

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import app.landaria.player.Apis.SERVER_PROPERTY
import app.landaria.player.App
import app.landaria.player.Datas.TagEncData
import app.landaria.player.Datas.main.DownloadData
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.Services.DownloadingService
import app.landaria.player.Services.PlayingService
import app.landaria.player.Services.ServiceRule
import app.landaria.player.StandIns
import app.landaria.player.Dialogs.SureDialog
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.fragments.TracksVkFragment
import app.landaria.player.vk.fragments.withState
import app.landaria.player.vk.helpers.MultipleActionVkController
import app.landaria.player.vk.helpers.VkDB
import app.landaria.player.vk.plugin.VkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The jobs on VK tracks: playing, broadcasting, the selection's actions and the downloads. */
@RunWith(RobolectricTestRunner::class)
class VkTracksJobsTest {
    /**
     * The services are driven through this rule: create, send, settle and play. Its folder's root
     * holds every file the tests write or expect.
     */
    @get:Rule
    val rule = ServiceRule()
    /**
     * The VK server's data works both ways: tests set "broadcast" in it and read back "status" and
     * "disliked".
     */
    private val vk = StandIns.servers.vk
    /**
     * setup() takes the activity through create, start and resume. JUnit makes a new instance for
     * each test, so each test gets its own activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun closeActivity() {
        // The activity is taken down through pause and stop before destroy, the order of the
        // Android lifecycle.
        controller.pause().stop().destroy()
    }

    /** The account's tracks, as the VK section lists them. */
    private fun tracks(): TracksVkFragment {
        // Account 1 is logged in before the fragment is made; the keys checked later, 1_102 and
        // 1_103, begin with this 1.
        VkAccount.getInstance().logIn(1, "local.user")
        // State 0 lists the account's own tracks; the last test uses state 8 for the saved ones.
        val fragment = TracksVkFragment().withState(VkState(0))
        // commitNow attaches the fragment synchronously, so the wait below polls a fragment that
        // is already in place.
        activity.supportFragmentManager.beginTransaction().replace(R.id.menu_container, fragment).commitNow()
        // Every position from 0 to 2 and every three-entry selection passed to onClickActionMode
        // rests on this count of three.
        StandIns.waitFor { fragment.adapter?.count == 3 }
        return fragment
    }

    private fun tap(fragment: TracksVkFragment, position: Int) {
        // A fresh row view goes through performItemClick, so the fragment's own item-click
        // handling runs just as it would for a tap; the position doubles as the row id.
        fragment.listView.performItemClick(fragment.listView.adapter.getView(position, null, fragment.listView), position, position.toLong())
        // settle lets the services finish what the click started before anything is asserted.
        rule.settle()
    }

    @Test
    fun tapPlaysTheTrackFromItsResolvedAndCachedUrl() {
        rule.create()
        val fragment = tracks()
        tap(fragment, 1)
        assertEquals("River Song", PlayingService.currentAudio().title)
        assertTrue(PlayingService.musicLoaded)
        // After the tap, VkDB holds an address for the track that ends in the server's 1_102.wav,
        // so playing both resolved the address and kept it.
        assertTrue(VkDB.get().url(fragment.adapter!!.audioList.get(1) as app.landaria.player.vk.api.model.VkAudio)!!.endsWith("/vk/files/1_102.wav"))
    }

    @Test
    fun broadcastsThePlayingTrackWhileBroadcastIsOn() {
        rule.create()
        // Broadcast has to be on at both ends: the server's flag and the app's broadcast_vk
        // preference.
        vk.data.put("broadcast", true)
        App.prefs().edit().putBoolean("broadcast_vk", true).commit()
        val fragment = tracks()
        tap(fragment, 1)
        // The play action starts the first tapped track. Tapping row 2 then switches tracks, and
        // the wait passes only once the server's status becomes that track's key, 1_103.
        rule.send("app.landaria.player.action.play")
        tap(fragment, 2)
        StandIns.waitFor { vk.data.getString("status") == "1_103" }
        // The flag is turned off again, so the data is left as it was before this test.
        vk.data.put("broadcast", false)
    }

    @Test
    fun selectionDeletesCachedFilesAfterAskingAndDislikes() {
        val fragment = tracks()
        val actions = fragment.controller as MultipleActionVkController
        // A kept file for row 0 gives the delete-cache action something to remove.
        val kept = File(rule.folder.root, "kept.wav").apply { writeText("x") }
        VkDB.get().saveFile(fragment.adapter!!.audioList.get(0) as app.landaria.player.vk.api.model.VkAudio, kept.path)
        // The selection holds one boolean per row; only row 0 is selected.
        actions.onClickActionMode(R.id.itemDeleteCache, booleanArrayOf(true, false, false))
        // Running the pending transactions shows the confirmation dialog now, so the lookup by tag
        // finds it.
        activity.supportFragmentManager.executePendingTransactions()
        val dialog = activity.supportFragmentManager.findFragmentByTag("SureDialog_vk_multi") as SureDialog
        // checkNoAsk is ticked before confirming; the assertion below expects this to leave
        // sureDeleteMultiCache true.
        dialog.view!!.findViewById<CheckBox>(R.id.checkNoAsk).isChecked = true
        dialog.view!!.findViewById<android.view.View>(R.id.buttonSure).performClick()
        StandIns.waitFor { !kept.exists() }
        assertTrue(App.prefs().getBoolean("sureDeleteMultiCache", false))

        // Row 1 is disliked: the list drops to two rows, and the server's disliked list records
        // 1_102.
        actions.onClickActionMode(R.id.itemDislike, booleanArrayOf(false, true, false))
        StandIns.waitFor { fragment.adapter!!.count == 2 }
        assertTrue(vk.data.getJSONArray("disliked").toString().contains("1_102"))
    }

    @Test
    fun downloadsTheSelectedTrackWithItsTagsAndShowsTheDownloads() {
        val app = RuntimeEnvironment.getApplication()
        // Downloads go to the folder named by foldertracks, here the rule's root plus /vk; the
        // file checked below is vk/Lark - Morning Tune.wav inside it.
        App.prefs().edit().putString("foldertracks", rule.folder.root.path + "/vk").commit()
        val actions = tracks().controller as MultipleActionVkController
        actions.onClickActionMode(R.id.itemDownload, booleanArrayOf(true, false, false))
        var started: Intent? = null
        // Robolectric runs no started service by itself, so the intent the action started is taken
        // from the shadow application to build DownloadingService by hand.
        StandIns.waitFor { started = shadowOf(app).nextStartedService?.takeIf { it.component?.className == DownloadingService::class.java.name }; started != null }
        // The downloads screen is bound before the download runs: with no client bound, a finished queue is dropped.
        val service = Robolectric.buildService(DownloadingService::class.java, started).create()
        // From here on, any bind to DownloadingService gets this instance's binder, so the
        // downloads screen binds to the same service that runs the job.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadingService::class.java), service.get().onBind(Intent()))
        // Opening MainActivity with viewAction shows the downloads list.
        val downloads = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
                .setAction(DownloadingService.viewAction)).setup()
        // The queued download runs only now, once the screen is bound.
        service.startCommand(0, 1)
        val list = downloads.get().findViewById<ListView>(R.id.list)
        StandIns.waitFor { list.adapter.count == 1 }
        // A row reads as artist, a dash and the title, then a colon and more text.
        assertTrue((list.adapter.getView(0, null, list) as TextView).text.startsWith("Lark - Morning Tune: "))
        StandIns.waitFor { (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.any { n ->
            n.notification.extras.getCharSequence("android.title") == app.getString(R.string.download_complete) } }
        val file = File(rule.folder.root, "vk/Lark - Morning Tune.wav")
        assertTrue(file.exists())
        // The title is read back from the downloaded file's tags, and the playlist database must
        // list the same path with duration 4.
        assertEquals("Morning Tune", TagEncData.read(file.path).apply { parse() }.title)
        assertTrue(playlistDb().tracks().any { it.path() == file.path && it.duration == 4 })

        // Removing completed downloads must leave the list empty.
        downloads.get().findViewById<android.view.View>(R.id.buttonRemoveCompleted).performClick()
        assertFalse(list.adapter.count > 0)
        // This second activity is taken down here, because the @After method handles only the
        // first one.
        downloads.pause().stop().destroy()
    }

    @Test
    fun aStaleKeptAddressIsAskedOfTheVkApiAgainOnTheRetryAndKept() {
        rule.create()
        val fragment = tracks()
        val audio = fragment.adapter!!.audioList.get(1) as VkAudio
        // Row 1's kept address is replaced with one the server doesn't serve (gone.wav). Playback
        // must still start, and VkDB must end up with the real 1_102.wav again.
        VkDB.get().saveUrl(audio.ownerId, audio.id, "http://${System.getProperty(SERVER_PROPERTY)}/vk/files/gone.wav")
        tap(fragment, 1)
        assertEquals("River Song", PlayingService.currentAudio().title)
        assertTrue(PlayingService.musicLoaded)
        assertTrue(VkDB.get().url(audio)!!.endsWith("/vk/files/1_102.wav"))
    }

    @Test
    fun aFailedDownloadIsAnnouncedAsFailed() {
        val app = RuntimeEnvironment.getApplication()
        // A track made by hand, not taken from the list, with a kept address that fails.
        val audio = VkAudio(999, 1, "Gone", "Nobody", 3, null)
        VkDB.get().saveUrl(audio.ownerId, audio.id, "http://${System.getProperty(SERVER_PROPERTY)}/vk/files/gone.wav")
        // The job is put straight into the queue; the service is then built with startAction and
        // given one start command, which runs it.
        DownloadingService.enqueue(arrayListOf(DownloadData(audio, File(rule.folder.root, "gone").path, false, null)))
        Robolectric.buildService(DownloadingService::class.java, Intent(DownloadingService.startAction)).create().startCommand(0, 1)
        // The failure is judged only by a notification whose title is download_failed.
        StandIns.waitFor { (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.any { n ->
            n.notification.extras.getCharSequence("android.title") == app.getString(R.string.download_failed) } }
    }

    @Test
    fun aTrackPlayedToItsEndIsKeptInTheVkFolderAndListedUnderSaved() {
        App.prefs().edit().putString("foldertracks", rule.folder.root.path + "/vk").commit()
        rule.create()
        tap(tracks(), 0)
        // The play action, then rule.play(4100), runs the tapped row-0 track; the kept file is
        // then checked under its name with no extension.
        rule.send("app.landaria.player.action.play")
        rule.play(4100)
        assertTrue(File(rule.folder.root, "vk/Lark - Morning Tune").exists())
        // State 8 lists the saved tracks, and the kept track must show up among them.
        val saved = TracksVkFragment().withState(VkState(8))
        activity.supportFragmentManager.beginTransaction().replace(R.id.menu_container, saved).commitNow()
        StandIns.waitFor { saved.adapter?.audioList?.audios?.any { it.title == "Morning Tune" } == true }
    }
}
