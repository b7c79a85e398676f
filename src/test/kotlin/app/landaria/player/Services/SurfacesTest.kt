/*
 * Checks what PlayingService shows and reports outside itself: notifications, media session,
 * widget, lock screen, covers, scrobble broadcasts, wake lock and the new-tracks notice. Each test
 * drives the service through ServiceRule and reads results from Robolectric shadows of the
 * notification manager, application, widget manager, power manager and content resolver. The
 * media-session tests reach the callback object the service registered by reflection, so they call
 * it as the system would. Preferences are written with commit between steps to change behaviour
 * mid-test, and several assertions rely on the a, b, c order the rule scans.
 */
package app.landaria.player.Services

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import android.view.ViewGroup
import android.widget.Spinner
import app.landaria.player.Activities.LockScreenActivity
import app.landaria.player.Activities.NotifPrefActivity
import app.landaria.player.App
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Fragments.ClearCoversCacheTask
import app.landaria.player.Helpers.CheckMediaChangeWorker
import app.landaria.player.Helpers.CoverDatabase
import app.landaria.player.R
import app.landaria.player.StandIns
import app.landaria.player.Tasks.AudioLoadTask
import app.landaria.player.Utils.CoverKeys
import app.landaria.player.Widgets.PlayerWidget
import app.landaria.player.sources.LocalAudioSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import android.support.v4.media.session.MediaSessionCompat
import java.io.ByteArrayOutputStream

/**
 * The service's surfaces: notification, media session, widget, lock screen, covers, scrobbling, wake
 * lock and the new-track notice, each through the service as the app runs it.
 */
@RunWith(RobolectricTestRunner::class)
class SurfacesTest {
    /**
     * The rule's before runs ahead of each test, so each starts from a freshly scanned library and
     * reset statics.
     */
    @get:Rule
    val rule = ServiceRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each access, so it always shadows the current notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Reads what is posted under id 795, which the tests treat as the playback notification; it is
     * null when nothing is posted there.
     */
    private fun notification(): Notification = notifications.getNotification(795)

    /**
     * RemoteViews expose no getter for text, so they are inflated into a throwaway FrameLayout and
     * the TextView is read.
     */
    private fun text(views: android.widget.RemoteViews, id: Int) =
            views.apply(app, FrameLayout(app)).findViewById<TextView>(id).text.toString()

    /**
     * An 8x8 single-colour PNG; its width of 8 is what the cover tests look for once it is loaded.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(-0x10000) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun notificationPlaysInTheForegroundWithItsActionsAndLegacyLayouts() {
        rule.create()
        rule.send("app.landaria.player.action.play")
        rule.play(300)
        // After a play intent and 300 ms the service is in the foreground and has not left it.
        assertTrue(PlayingService.foreground && shadowOf(rule.service).isForegroundStopped.not())
        val media = shadowOf(rule.service).lastForegroundNotification
        assertEquals("a", media.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Previous", "Play/pause", "Next"), media.actions.map { it.title.toString() })
        assertEquals(CommonReceiver::class.java.name, shadowOf(media.deleteIntent).savedIntent.component!!.className)
        // Pausing ends the foreground state, yet the notification stays posted with the same three
        // actions.
        rule.send("app.landaria.player.action.Instantly.Pause")
        assertFalse(PlayingService.foreground)
        assertEquals(3, notification().actions.size)

        // With oreo_notif off, the legacy custom layouts are used; spinner entry 3 is the title
        // setting the album assertion below expects.
        App.prefs().edit().putBoolean("oreo_notif", false).commit()
        // the title line set to show the album in the notification's settings
        val settings = Robolectric.buildActivity(NotifPrefActivity::class.java).setup().get()
        (((settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup)
                .getChildAt(1) as Spinner).setSelection(3)
        rule.settle()
        assertEquals(R.layout.notif, notification().contentView.layoutId)
        assertEquals(R.layout.notif_jelly, notification().bigContentView.layoutId)
        assertEquals(PlayingService.currentAudio().album.orEmpty(), text(notification().contentView, R.id.notifTitle))
        // Built directly with these arguments, the big layout's close view is visible, while in
        // the posted notification it is gone.
        val idle = rule.service.notifCreator.createNotification(null, PlayingService.currentAudio(), 3, null, true)
        assertEquals(android.view.View.VISIBLE, idle.bigContentView.apply(app, FrameLayout(app)).findViewById<android.view.View>(R.id.notifClose).visibility)
        assertEquals(android.view.View.GONE, notification().bigContentView.apply(app, FrameLayout(app)).findViewById<android.view.View>(R.id.notifClose).visibility)
        App.prefs().edit().putBoolean("oreo_notif", true).commit()
        // With oreo_notif back on, the same call gives four actions, one more than the posted
        // notification showed.
        assertEquals(4, rule.service.notifCreator.createNotification(null, PlayingService.currentAudio(), 3, null, true).actions.size)
    }

    @Test
    fun mediaSessionCommandsRepeatShuffleAndMediaButtons() {
        rule.create()
        val session = rule.service.mediaSessionReporter
        // the session's callbacks, as the system calls them
        val framework = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(session.mediaSession, "mImpl"), "mSessionObj")
        val proxy = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(framework, "mCallback"), "mCallback")
        val controls = ReflectionHelpers.getField<MediaSessionCompat.Callback>(ReflectionHelpers.getField<Any>(proxy, "mCallback"), "this$0")
        // Reads the repeat or shuffle mode stored on the session impl, which is what the session
        // reports to controllers.
        val mode = { name: String -> ReflectionHelpers.getField<Int>(ReflectionHelpers.getField<Any>(session.mediaSession, "mImpl"), name) }
        controls.onPlay()
        rule.settle()
        assertTrue(PlayingService.isPlaying)
        controls.onSkipToNext()
        rule.play(200)
        // Skipping to b is seen through the metachanged broadcast the service sends.
        assertEquals("b", shadowOf(app).broadcastIntents.last { it.action == "com.android.music.metachanged" }.getStringExtra("track"))
        controls.onSeekTo(1999)
        rule.settle()
        // A seek to 1999 is asserted to read back as 1000 from bassPlayer.position().
        assertEquals(1000, PlayingService.bassPlayer.position())
        // the library has no next list: the app's modes 100 and 101 fall back to no repeat
        for ((repeat, loop) in listOf(PlaybackStateCompat.REPEAT_MODE_ONE to Loop.Track, PlaybackStateCompat.REPEAT_MODE_ALL to Loop.List,
                100 to Loop.No, PlaybackStateCompat.REPEAT_MODE_GROUP to Loop.List, 101 to Loop.No)) {
            controls.onSetRepeatMode(repeat)
            rule.settle()
            assertEquals(loop, PlayingService.loop)
            // The session's repeat mode mirrors the loop: No as 0, Track as 1, List as 2.
            assertEquals(mapOf(Loop.No to 0, Loop.Track to 1, Loop.List to 2)[loop], mode("mRepeatMode"))
        }
        // Loops with no session counterpart are published as the raw values 100 and 101.
        session.onLoopChanged(Loop.NextStop)
        assertEquals(100, mode("mRepeatMode"))
        session.onLoopChanged(Loop.NextList)
        assertEquals(101, mode("mRepeatMode"))
        for (shuffle in listOf(PlaybackStateCompat.SHUFFLE_MODE_ALL, PlaybackStateCompat.SHUFFLE_MODE_NONE)) {
            controls.onSetShuffleMode(shuffle)
            rule.settle()
            assertEquals(shuffle == PlaybackStateCompat.SHUFFLE_MODE_ALL, PlayingService.isShuffle())
            assertEquals(shuffle, mode("mShuffleMode"))
        }
        // Queue titles follow playlist order once shuffle is set back off.
        assertEquals(listOf("a", "b", "c"), QueueItemsCallable(PlayingService.playlist).call().map { it.description.title.toString() })

        // Each press is one ACTION_DOWN of the headset hook; presses made before the next settle
        // or play are counted together.
        val press = Intent().putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        val title = PlayingService.currentAudio().title
        val playing = PlayingService.isPlaying
        // One press toggles play/pause and keeps the track; two move forward, b to c; three go
        // back, c to b.
        session.handleMediaButton(press)
        rule.play(500)
        assertEquals(!playing, PlayingService.isPlaying)
        assertEquals(title, PlayingService.currentAudio().title)
        session.handleMediaButton(press); session.handleMediaButton(press)
        rule.play(500)
        assertEquals("c", PlayingService.currentAudio().title)
        repeat(3) { session.handleMediaButton(press) }
        rule.settle()
        assertEquals("b", PlayingService.currentAudio().title)

        // onStop ends playback, unloads the music and stops the service; onPlayingChanged still
        // updates the session's state afterwards.
        controls.onStop()
        rule.settle()
        assertFalse(PlayingService.isPlaying || PlayingService.musicLoaded)
        assertTrue(shadowOf(rule.service).isStoppedBySelf)
        session.onPlayingChanged(true)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.mediaSession.controller.playbackState.state)
    }

    @Test
    fun widgetShowsTheTrackAndFollowsPlayPause() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget exists before the service is created, so the service's updates reach it from
        // the first track.
        val id = widgets.createWidgets(PlayerWidget::class.java, R.layout.notif, 1)[0]
        rule.create()
        rule.send("app.landaria.player.action.play")
        rule.play(300)
        assertEquals("a", widgets.getViewFor(id).findViewById<TextView>(R.id.notifTitle).text.toString())
        App.prefs().edit().putInt("PlayerWidget_background", -0xff0100).commit()
        // The wname extra names the widget whose preferences are reread; the new background colour
        // then shows as a ColorDrawable.
        rule.send("app.landaria.player.action.widget_pref_change") { putExtra("wname", "PlayerWidget") }
        assertEquals(-0xff0100, (widgets.getViewFor(id).background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun lockScreenOnScreenOffWhileTheNotificationShows() {
        rule.create().setNotifVisible(false)
        // Screen off before anything has played starts no activity; after playback it starts
        // LockScreenActivity, and with the lockscreen preference off it again starts none.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.settle()
        assertNull(shadowOf(app).nextStartedActivity)
        rule.send("app.landaria.player.action.play")
        rule.play(300)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.settle()
        assertEquals(LockScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        App.prefs().edit().putBoolean("lockscreen", false).commit()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.settle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** A cover the source lacks is asked for once; one it has is saved at the cover size and quality. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun coverDownloadedFromTheSource() {
        // Each pixel is its index times seed with the alpha byte forced on, so two seeds give two
        // different 400x400 images, larger than the cover size of 100.
        fun noise(seed: Int) = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(IntArray(400 * 400) { it * seed or -0x1000000 }, 400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        StandIns.servers.covers.put("Artist", "Album", noise(7919))
        StandIns.servers.covers.put("Artist", "Low", noise(7907))
        App.prefs().edit().putInt("coversize", 100).putInt("coverquality", 90).commit()
        // Snapshot of the request count, so the check after 2 s of play shows exactly one request
        // and no retry.
        val asked = StandIns.servers.covers.requests
        PlayingService.playlist = LocalAudioSource(listOf(LocalAudio(rule.folder.root.path + "/b.wav",
                "Morning Tune", "Lark", null, null, 3, 0)), PlayingService.playlist.state())
        rule.create()
        rule.send("app.landaria.player.action.play")
        rule.play(2000)
        assertEquals(asked + 1, StandIns.servers.covers.requests)

        val audio = LocalAudio(rule.folder.root.path + "/a.wav", "Song", "Artist", "Album", null, 12, 0)
        assertTrue(PlayingService.canDownloadCover(audio))
        // Once the download saves the cover, canDownloadCover turns false, and the saved file is
        // 100 px wide, the coversize setting.
        assertTrue(AudioLoadTask(audio).call())
        assertFalse(PlayingService.canDownloadCover(audio))
        assertEquals(100, java.io.File(audio.coverPath()!!).readBytes().let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }.width)
        // With quality 10 the saved file is asserted smaller than the one saved at 90.
        App.prefs().edit().putInt("coverquality", 10).commit()
        val low = LocalAudio(rule.folder.root.path + "/a.wav", "Song", "Artist", "Low", null, 12, 0)
        assertTrue(AudioLoadTask(low).call())
        assertTrue(java.io.File(low.coverPath()!!).length() < java.io.File(audio.coverPath()!!).length())
    }

    /** Fresco decodes into reused bitmaps, which only Robolectric's native graphics give. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedCoverLoadsThroughFrescoIntoTheNotification() {
        rule.create()
        val file = java.io.File(rule.folder.root, "cover.png").apply { writeBytes(png()) }
        // Registered under the first key CoverKeys gives for the current track, so loading finds
        // it in the database without a download.
        CoverDatabase.getInstance().insert(CoverKeys.keysFor(PlayingService.currentAudio(), true).first(), file.path, null, false, 8, 8, 0)
        rule.send("app.landaria.player.action.play")
        rule.play(300)
        // Fresco decodes on its own threads, so the check repeats, settling each time, until the
        // large icon is 8 px wide.
        StandIns.waitFor { rule.settle(); shadowOf(rule.service).lastForegroundNotification?.getLargeIcon()?.loadDrawable(app)?.intrinsicWidth == 8 }
    }

    /** Play/pause after the covers cache is cleared: the widget drops the freed cover for its fallback. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun widgetFollowsTheCoverAfterTheCoversCacheIsCleared() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidgets(PlayerWidget::class.java, R.layout.notif, 1)[0]
        // A width of 8 means the widget shows the saved cover rather than its fallback.
        fun coverWidth() = widgets.getViewFor(id).findViewById<android.widget.ImageView>(R.id.notifAlbum).drawable.intrinsicWidth
        rule.create()
        val file = java.io.File(rule.folder.root, "cover.png").apply { writeBytes(png()) }
        CoverDatabase.getInstance().insert(CoverKeys.keysFor(PlayingService.currentAudio(), true).first(), file.path, null, false, 8, 8, 0)
        rule.send("app.landaria.player.action.play")
        StandIns.waitFor { rule.play(100); coverWidth() == 8 }
        // The two play intents pause and resume, making the widget redraw after the caches are
        // cleared; isPlaying confirms the pair left it playing.
        ClearCoversCacheTask.clearCoversCaches()
        rule.send("app.landaria.player.action.play")
        rule.send("app.landaria.player.action.play")
        assertTrue(PlayingService.isPlaying)
        assertTrue(coverWidth() != 8)
    }

    @Test
    fun canDownloadCoverChecksInOrder() {
        val audio = LocalAudio("x", "Song", "Artist", null, null, 1, 0)
        // Bound to the created service, so every setting below changes through the service's own
        // applySettingChange.
        val set = rule.create()::applySettingChange
        // The artist <unknown> is refused whatever the settings say.
        assertFalse(PlayingService.canDownloadCover(LocalAudio("x", "Song", "<unknown>", null, null, 1, 0)))
        assertTrue(PlayingService.canDownloadCover(audio))
        set("downloadartphone", false)
        assertFalse(PlayingService.canDownloadCover(audio))
        set("downloadartphone", true)
        set("powersaving", true)
        assertFalse(PlayingService.canDownloadCover(audio))
        set("powersaving", false)
        set("coverswifi", true)
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(PlayingService.canDownloadCover(audio))
        set("coverswifi", false)
        // Even with coverswifi off, no active network still refuses the download.
        assertFalse(PlayingService.canDownloadCover(audio))
    }

    @Test
    fun colorsForFallsBackToAFixedPairBelowApi26() {
        // At the running SDK level a null bitmap gives no colours.
        assertNull(PlayingService.colorsFor(null))
        // Below 26, even null gets a fixed pair; the level is set back to 35 in finally even if an
        // assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            val pair = PlayingService.colorsFor(null)!!
            assertEquals(-1 to -14013884, pair.backgroundColor() to pair.textColor())
            // A bitmap filled with one colour gets text colour -1 on this branch.
            val dark = PlayingService.colorsFor(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(-0x1000000) })!!
            assertEquals(-1, dark.textColor())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun scrobblingAndWakeLockFollowPlayback() {
        App.prefs().edit().putBoolean("scrobble", true).commit()
        rule.create()
        rule.send("app.landaria.player.action.play")
        rule.play(300)
        // With scrobble on, the status broadcast names the playing track.
        val scrobble = shadowOf(app).broadcastIntents.last { it.action == "net.jjc1138.android.scrobbler.action.MUSIC_STATUS" }
        assertEquals("a", scrobble.getStringExtra("track"))
        // The wake lock is held while playing and released by the pause; the playstatechanged
        // broadcast then carries state 2.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        rule.send("app.landaria.player.action.Instantly.Pause")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(2, shadowOf(app).broadcastIntents.last { it.action == "com.adam.aslfms.notify.playstatechanged" }.getIntExtra("state", -1))
    }

    @Test
    fun newTracksAreToldAddedAndRemoved() {
        val media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        fun add(name: String) = app.contentResolver.insert(media, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name); put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg") })!!
        CheckMediaChangeWorker.cancel(app) // an observer of another test's app
        val first = add("1.mp3")
        add("2.mp3")
        // The check records 1.mp3 and 2.mp3; adding 3.mp3 and deleting 1.mp3 afterwards must be
        // reported as one added and one removed.
        CheckMediaChangeWorker.checkChanges(app)
        add("3.mp3")
        app.contentResolver.delete(first, null, null)
        CheckMediaChangeWorker.schedule(app)
        // The change notice reaches the observer schedule registered, which posts notification 796
        // on its own thread, hence the wait.
        app.contentResolver.notifyChange(media, null)
        StandIns.waitFor { notifications.getNotification(796) != null }
        assertEquals("1 added, 1 removed", notifications.getNotification(796).extras.getString(Notification.EXTRA_TEXT))
        CheckMediaChangeWorker.cancel(app)
        // After cancel, no MediaChangeObserver is left registered on the audio URI.
        assertTrue(shadowOf(app.contentResolver).getContentObservers(media).none { it is MediaChangeObserver })
    }
}
