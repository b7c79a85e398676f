/*
 * End-to-end tests of the playing service's jobs, triggered the way the app triggers them. The
 * triggers are taps in MainActivity, action intents sent through ServiceRule, system broadcasts,
 * sensor and phone events, and EventBus content messages. ServiceRule's folder gives a library of
 * tracks a, b and c; rule.play advances playback time and rule.settle lets queued work finish, so
 * each check follows a send or a play. State is read from PlayingService's static fields and the
 * app preferences, which several tests write first to shape what the service restores on creation.
 */
package app.landaria.player.Services

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import app.landaria.player.App
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.states.RestoredState
import app.landaria.player.Dialogs.SleepDialog
import app.landaria.player.Helpers.ChannelG
import app.landaria.player.MainActivity
import app.landaria.player.Utils.Async
import app.landaria.player.R
import app.landaria.player.StandIns
import app.landaria.player.Tasks.MediaScanner
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.plugin.VkAudios
import app.landaria.player.sources.LocalAudioSource
import io.reactivex.subjects.PublishSubject
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import com.un4seen.bass.BASS
import stubs.server.VkApiStandIn
import java.io.File
import java.util.Timer

/**
 * The jobs of the playing service, each run as the app runs it, on the WAV files of ServiceRule.
 */
@RunWith(RobolectricTestRunner::class)
class PlayingServiceTest {
    @get:Rule
    val rule = ServiceRule()

    /**
     * Title of the track the service treats as current.
     */
    private fun title() = PlayingService.currentAudio().title

    /**
     * Sets a loop mode through its ordinal in the loop action's extra.
     */
    private fun loop(loop: Loop) = rule.send("app.landaria.player.action.loop") { putExtra("loop_extra_enum", loop.ordinal) }

    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        // Sent to the whole app, so the service's own receivers handle it, then settled so their
        // effects can be checked.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).apply(extras))
        rule.settle()
    }

    @Test
    fun libraryFolderTapPlaysThenPauseAndReload() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        rule.create()
        // Menu item 0 is Library, which opens the list of folders.
        activity.getMenuFragment().view.let { (it as ListView).performItemClick(it, 0, 0) }
        rule.settle()
        // Looked up again each time, because each tap replaces the fragment in menu_container.
        fun list() = activity.supportFragmentManager.findFragmentById(app.landaria.player.R.id.menu_container)!!.view as ListView
        app.landaria.player.StandIns.waitFor { list().adapter != null }
        assertEquals(listOf(rule.folder.root.name), (0 until list().adapter.count).map { list().adapter.getItem(it) })
        list().performItemClick(list(), 0, 0)
        // The adapter becomes a tracks adapter once the folder opens.
        app.landaria.player.StandIns.waitFor { list().adapter is app.landaria.player.Fragments.AbsTracksFragment.TracksAdapter }
        val library = list()
        assertEquals(listOf("a", "b", "c"),
                (0 until library.adapter.count).map { (library.adapter.getItem(it) as app.landaria.player.Datas.main.AbsAudio).title })
        // Tapping c plays it.
        library.performItemClick(library, 2, 2)
        rule.settle()
        assertEquals("c", title())
        rule.play(500)
        assertTrue(PlayingService.bassPlayer.currentChannel()!!.isPlaying())
        // Pausing saves the position under Landaria.CurTime.
        rule.send("app.landaria.player.action.Instantly.Pause")
        val position = PlayingService.bassPlayer.position()
        assertEquals(position, App.prefs().getInt("Landaria.CurTime", -1))
        // After 500 ms of play, the position is near 500.
        assertTrue("position $position", position in 400..600)
        rule.play(500)
        // While paused, the position does not move.
        assertEquals(position, PlayingService.bassPlayer.position())
        rule.send("app.landaria.player.action.Instantly.Play")
        assertTrue(PlayingService.isPlaying && PlayingService.bassPlayer.currentChannel()!!.isPlaying())

        // A load with a time starts b at 1500 ms.
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1); putExtra("Landaria.CurTime", 1500) }
        assertEquals("b", title())
        assertEquals(1500, PlayingService.bassPlayer.position())
        // Reload keeps the track and seeks to the given time.
        rule.send("app.landaria.player.action.reload_track") { putExtra("Landaria.CurTime", 700) }
        assertEquals(700, PlayingService.bassPlayer.position())
        controller.pause().stop().destroy()
    }

    @Test
    fun nextAndPreviousUnderEachLoop() {
        rule.create()
        loop(Loop.No)
        // Starts on the last track, c.
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 2) }
        rule.send("app.landaria.player.action.Instantly.Play")
        rule.play(3100)
        // the end of the list under No: back to the first track, paused
        assertEquals("a", title())
        assertFalse(PlayingService.isPlaying)

        loop(Loop.List)
        // Under List, previous from a wraps to c and plays, and the end of c wraps back to a.
        rule.send("app.landaria.player.action.previous")
        assertEquals("c", title())
        assertTrue(PlayingService.isPlaying)
        rule.play(3100)
        assertEquals("a", title())
        assertTrue(PlayingService.isPlaying)

        // Under Track an explicit next still moves on, and the end of b starts b again from the
        // top.
        loop(Loop.Track)
        rule.send("app.landaria.player.action.next")
        rule.play(3100)
        assertEquals("b", title())
        assertTrue(PlayingService.bassPlayer.position() < 500)
        // play=false still moves to the next track.
        rule.send("app.landaria.player.action.next") { putExtra("play", false) }
        assertEquals("c", title())
    }

    @Test
    fun shuffleKeepsTheCurrentTrackAndRestoresTheOrderThenTheLoopStep() {
        rule.create()
        // b is current before shuffling and must stay current.
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
        val order = PlayingService.playlist.audios.map { it.title }
        repeat(5) {
            rule.send("app.landaria.player.action.shuffle")
            assertTrue(PlayingService.isShuffle())
            // The saved positions are indices into the original order, separated by commas.
            val positions = App.prefs().getString("shuffled_positions", null)!!.split(',').map { it.toInt() }
            // The shuffled list is the original order read through those positions.
            assertEquals(positions.map { order[it] }, PlayingService.playlist.audios.map { it.title })
            assertEquals("b", title())
            rule.send("app.landaria.player.action.shuffle")
            assertFalse(PlayingService.isShuffle())
            // Unshuffling restores the order and drops the saved positions.
            assertEquals(order, PlayingService.playlist.audios.map { it.title })
            assertNull(App.prefs().getString("shuffled_positions", null))
        }

        // With no loop_extra_enum the loop steps to its next mode, Track here; it is saved under
        // loop_extra_enum and, because of the toast extra, announced.
        rule.send("app.landaria.player.action.loop") { putExtra("app.landaria.player.extra.display_loop_toast", true) }
        assertEquals(Loop.Track, PlayingService.loop)
        assertEquals(Loop.Track.ordinal, App.prefs().getInt("loop_extra_enum", -1))
        assertEquals("Repeat the track", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun seekSpeedAndPitchReachTheSession() {
        rule.create()
        rule.send("app.landaria.player.action.play")
        rule.send("app.landaria.player.action.Instantly.Pause")
        // Seek takes seconds; the session reports milliseconds.
        PlayingService.seekTo(7)
        // Speed 200 shows in the session as 2.
        PlayingService.setSpeed(200)
        PlayingService.setPitch(2)
        rule.play(1600)
        val state = rule.service.mediaSessionReporter.mediaSession.controller.playbackState
        // While paused, the 1600 ms do not move the position.
        assertEquals(7000, state.position)
        assertEquals(2f, state.playbackSpeed)
        rule.send("app.landaria.player.action.Instantly.Play")
        rule.play(1000)
        // 1000 ms at double speed moves the position from 7000 to 9000.
        assertEquals(9000, PlayingService.bassPlayer.position())
        // Puts the speed back to normal.
        PlayingService.setSpeed(100)
    }

    @Test
    fun sleepAfterTracksAndIdleClose() {
        rule.create()
        SleepDialog.timer = Timer()
        // Sleep after two tracks: b, then c.
        PlayingService.resetSleepTracks(2)
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
        rule.send("app.landaria.player.action.Instantly.Play")
        rule.play(3100)
        // b has ended and c plays.
        assertEquals("c", title())
        rule.play(3100)
        // c's end completes the second track, so playback stops, the sleep timer is cleared and
        // the service stops itself.
        assertFalse(PlayingService.isPlaying)
        assertNull(SleepDialog.timer)
        assertTrue(shadowOf(rule.service).isStoppedBySelf)

        rule.create()
        rule.send("app.landaria.player.action.play")
        // Two Plays: play then pause, because the same action resumes and pauses.
        rule.send("app.landaria.player.action.play")
        // Paused for 299 s, the service stays; 1.1 s more passes 300 s and it closes.
        rule.play(299000, 10000)
        assertFalse(shadowOf(rule.service).isStoppedBySelf)
        rule.play(1100)
        assertTrue(shadowOf(rule.service).isStoppedBySelf)

        // paused and resumed with the same button: a long track plays on past the idle close's time
        File(rule.folder.root, "a.wav").writeBytes(VkApiStandIn.wav(310))
        // Back to a, which is now 310 s long.
        PlayingService.indexTrack = 0
        rule.create()
        rule.send("app.landaria.player.action.play")
        rule.send("app.landaria.player.action.play")
        // The third Play resumes.
        rule.send("app.landaria.player.action.play")
        // 301 s of playing pass the idle close's time without stopping the service.
        rule.play(301000, 10000)
        assertFalse(shadowOf(rule.service).isStoppedBySelf)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun settingsChangesReachThePlayer() {
        rule.create()
        rule.send("app.landaria.player.action.play")
        rule.play(1000)
        // With gapless on, the channel is a ChannelG.
        assertTrue(PlayingService.bassPlayer.currentChannel() is ChannelG)
        rule.send("app.landaria.player.action.SettingsChanged") {
            putExtra("Landaria.Key", "gapless"); putExtra("Landaria.SettingsValue", false)
        }
        // Turning gapless off swaps the channel type but keeps the position.
        assertFalse(PlayingService.bassPlayer.currentChannel() is ChannelG)
        assertEquals(1000, PlayingService.bassPlayer.position())
        rule.send("app.landaria.player.action.SettingsChanged") {
            putExtra("Landaria.Key", "crossfadelength"); putExtra("Landaria.SettingsValueint", 3000)
        }
        // The crossfade length reaches the player as given.
        assertEquals(3000, PlayingService.bassPlayer.crossfadeTime())
        rule.send("app.landaria.player.action.SettingsChanged") {
            putExtra("Landaria.Key", "powersaving"); putExtra("Landaria.SettingsValue", true)
        }
        // With power saving on, 500 ms at speed 200 moves the position by only 500, from 1000 to
        // 1500.
        PlayingService.setSpeed(200)
        rule.play(500)
        assertEquals(1500, PlayingService.bassPlayer.position())
        PlayingService.setSpeed(100)
        rule.send("app.landaria.player.action.SettingsChanged") {
            putExtra("Landaria.Key", "equalizer"); putExtra("Landaria.SettingsValue", false)
        }
        // Turning the equalizer off keeps both the position and playback.
        assertEquals(1500, PlayingService.bassPlayer.position())
        assertTrue(PlayingService.bassPlayer.currentChannel()!!.isPlaying())
    }

    @Test
    fun systemEventsPauseAndResume() {
        rule.create()
        val app = RuntimeEnvironment.getApplication()
        rule.send("app.landaria.player.action.play")
        rule.play(200)
        // Audio becoming noisy pauses.
        broadcast("android.media.AUDIO_BECOMING_NOISY")
        assertFalse(PlayingService.isPlaying)

        // Unplug, then plug: the plug resumes.
        broadcast("android.intent.action.HEADSET_PLUG") { putExtra("state", 0) }
        broadcast("android.intent.action.HEADSET_PLUG") { putExtra("state", 1) }
        assertTrue(PlayingService.isPlaying)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume 0 pauses, and volume 5 resumes.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        broadcast("android.media.VOLUME_CHANGED_ACTION")
        assertFalse(PlayingService.isPlaying)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        broadcast("android.media.VOLUME_CHANGED_ACTION")
        assertTrue(PlayingService.isPlaying)

        val phone = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // A ringing call pauses; back to idle, play resumes within 700 ms.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        rule.settle()
        assertFalse(PlayingService.isPlaying)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        rule.play(700)
        assertTrue(PlayingService.isPlaying)

        // A lasting loss of audio focus pauses; the listener comes from the last focus request.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        rule.settle()
        assertFalse(PlayingService.isPlaying)

        // With the Bluetooth setting on, both in preferences and sent to the service, a device
        // connecting resumes playback.
        App.prefs().edit().putBoolean(HeadsetMiniService.bluetoothKey, true).commit()
        rule.send("app.landaria.player.action.SettingsChanged") {
            putExtra("Landaria.Key", HeadsetMiniService.bluetoothKey); putExtra("Landaria.SettingsValue", true)
        }
        broadcast("android.bluetooth.device.action.ACL_CONNECTED")
        assertTrue(PlayingService.isPlaying)

        // a service that ends stops listening to calls
        rule.create()
        // Called through ReflectionHelpers; exactly one call-state listener remains after the
        // second create.
        assertEquals(1, ReflectionHelpers.callInstanceMethod<Iterable<PhoneStateListener>>(phone, "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(Int::class.java, PhoneStateListener.LISTEN_CALL_STATE)).count())
    }

    @Test
    fun restoresTheLastTrackSavesItAndCountsPlayedSongs() {
        // The last track is saved as b, at index 1, 1200 ms in.
        App.prefs().edit().putInt("index_track", 1).putString("last_title", "b").putString("last_artist", "<unknown>")
                .putInt("Landaria.CurTime", 1200).commit()
        // An empty list on the same state, so creation must restore the tracks.
        PlayingService.playlist = LocalAudioSource(emptyList(), PlayingService.playlist.state())
        rule.create()
        // Restored: three tracks, b current, played from 1200 ms.
        assertEquals(3, PlayingService.playlist.size())
        assertEquals("b", title())
        rule.send("app.landaria.player.action.play")
        assertEquals(1200, PlayingService.bassPlayer.position())

        rule.send("app.landaria.player.action.load") { putExtra("index_track", 0) }
        // 11.1 s on a, then next, counts one song and 11 whole seconds.
        rule.play(11100)
        rule.send("app.landaria.player.action.next")
        assertEquals(1, App.prefs().getLong("songs_played", 0))
        assertEquals(11, App.prefs().getLong("songs_seconds_played", 0))
        // After 200 ms, b is saved as the last track: title, index, list size and file path.
        rule.play(200)
        assertEquals("b", App.prefs().getString("last_title", null))
        assertEquals(1, App.prefs().getInt("index_track", -1))
        assertEquals(3, App.prefs().getInt("last_tracks_count", -1))
        assertEquals(rule.folder.root.path + "/b.wav", App.prefs().getString("last_track_url", null))
    }

    /** A notification action while the list restores waits for it, in the foreground when a track shows. */
    @Test
    fun notifActionsWaitForTheRestoreAfterGoingForegroundWithTheTrack() {
        val list = PlayingService.playlist
        rule.create()
        // Sends next while a restore is pending and runs the check during the wait. It then
        // completes the restore with the real list, clearing restoreObservable before the
        // emission.
        fun nextWhileRestoring(check: () -> Unit) {
            val restore = PublishSubject.create<RestoredState>()
            rule.service.restoreObservable = restore
            rule.send("app.landaria.player.action.next")
            check()
            PlayingService.playlist = list
            rule.service.restoreObservable = null
            restore.onNext(RestoredState(list, PlayingService.indexTrack, false))
            rule.settle()
        }
        PlayingService.playlist = LocalAudioSource(emptyList(), list.state())
        PlayingService.foreground = false
        nextWhileRestoring {}
        // After the restore, the waiting next moves from a to b.
        assertEquals("b", title())
        rule.send("app.landaria.player.action.Instantly.Pause")
        // During the second wait the service is in the foreground with a notification for b, the
        // second of three tracks, and b is still current.
        nextWhileRestoring {
            assertTrue(PlayingService.foreground)
            assertEquals("2/3", shadowOf(rule.service).lastForegroundNotification.extras.getCharSequence("android.subText").toString())
            assertEquals("b", title())
        }
        // Once restored, the waiting next reaches c.
        assertEquals("c", title())
    }

    @Test
    fun gaplessHandOverAndCrossfadeOnChange() {
        rule.create()
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
        // a speed change at 0 ms while the next track's preload waits does not prepare it again
        val gate = java.util.concurrent.CountDownLatch(1)
        // Blocks the background executor, so the next track's preload cannot run until the latch
        // opens.
        Async.executor().execute { gate.await() }
        // Called directly rather than through rule.send, so nothing settles before the speed
        // change.
        rule.service.onStartCommand(Intent("app.landaria.player.action.Instantly.Play"), 0, 99)
        shadowOf(Looper.getMainLooper()).idle()
        PlayingService.setSpeed(100)
        shadowOf(Looper.getMainLooper()).idle()
        // Lets the preload run.
        gate.countDown()
        val channel = PlayingService.bassPlayer.currentChannel()!!
        // Past b's end, c plays on the same channel from its start.
        rule.play(3050)
        assertEquals("c", title())
        assertSame(channel, PlayingService.bassPlayer.currentChannel())
        assertTrue(channel.isPlaying() && PlayingService.bassPlayer.position() in 0..100)
        rule.play(400)

        // An explicit next crossfades into a new channel.
        rule.send("app.landaria.player.action.next")
        val next = PlayingService.bassPlayer.currentChannel()!!
        assertNotSame(channel, next)
        rule.play(700)
        // 700 ms in, both channels are near half volume.
        assertEquals(0.5f, channel.volume(), 0.1f)
        assertEquals(0.5f, next.volume(), 0.1f)
        rule.play(800)
        // After 1500 ms the old channel has stopped and the new one is at full volume.
        assertFalse(channel.isPlaying())
        assertEquals(1f, next.volume(), 0.01f)
    }

    @Test
    fun aTrackPlayedAfterManyOthersPausedAndResumedEndsAtItsLength() {
        rule.create()
        // 130 loads cycle through a, b and c before the track that is checked.
        repeat(130) { rule.send("app.landaria.player.action.load") { putExtra("index_track", it % 3) } }
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
        rule.send("app.landaria.player.action.Instantly.Play")
        rule.play(1000)
        rule.send("app.landaria.player.action.Instantly.Pause")
        rule.play(1000)
        rule.send("app.landaria.player.action.Instantly.Play")
        // b has played 2.5 s, the paused second not counted, and is still current; 700 ms more
        // ends it and c starts.
        rule.play(1500)
        assertEquals("b", title())
        rule.play(700)
        assertEquals("c", title())
    }

    @Test
    fun theChosenAudioOutputReachesBass() {
        // Output choice 2 reaches BASS as its Android output setting when the service is created.
        App.prefs().edit().putInt("audiooutput2_pos", 2).commit()
        rule.create()
        assertEquals(2, BASS.BASS_GetConfig(BASS.BASS_CONFIG_ANDROID_OUTPUT))
    }

    @Test
    fun aShakePastTheThresholdSkipsATrack() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        rule.create()
        // An acceleration of 40 along x, two seconds into the sensor clock, counts as a shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(40f, 0f, 0f)).setTimestamp(2_000_000_000L).build())
        rule.settle()
        // The shake skips from a to b.
        assertEquals("b", title())
    }

    @Test
    fun shuffleOffKeepsTheSoundingTrack() {
        rule.create()
        // Seeding the service's random fixes the shuffle order.
        PlayingService.random.setSeed(0)
        rule.send("app.landaria.player.action.shuffle")
        rule.send("app.landaria.player.action.next")
        // With seed 0 the shuffled order is a, c, b, and next reaches c.
        assertEquals(listOf("a", "c", "b"), PlayingService.playlist.audios.map { it.title })
        rule.send("app.landaria.player.action.shuffle")
        // Unshuffling keeps c current.
        assertEquals("c", title())
    }

    @Test
    fun aTrackThatFailsToLoadStopsTheOldOne() {
        rule.create()
        fun playB() = rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
                .also { rule.send("app.landaria.player.action.Instantly.Play") }
        playB()
        val old = PlayingService.bassPlayer.currentChannel()!!
        // c's file is gone, so next fails with error 2 and nothing plays, the old b channel
        // included.
        File(rule.folder.root, "c.wav").delete()
        rule.send("app.landaria.player.action.next")
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(error 2)"))
        assertFalse(PlayingService.isPlaying || old.isPlaying())

        // a VK track whose address can't be found: Play tries it again and the old track stays silent
        playB()
        val vk = VkAudios(listOf(VkAudio(9, 9, "lost", null, 3, null)), PlayingService.playlist.state())
        EventBus.getDefault().post(PlayingService.ServiceContentMessage(vk, 0))
        // Load with no index, then Play, try the current VK track again.
        rule.send("app.landaria.player.action.load")
        rule.send("app.landaria.player.action.play")
        assertEquals("lost", title())
        // It stays current but silent.
        assertFalse(PlayingService.bassPlayer.currentChannel()!!.isPlaying())
    }

    /** The load fails before the tap's Play arrives: the error shows once and the next track plays. */
    @Test
    fun aTappedTrackThatFailedBeforeThePlayGoesOnToTheNext() {
        rule.create()
        rule.send("app.landaria.player.action.Instantly.Play")
        fun tap(index: Int, next: String, toasts: Int) {
            rule.send("app.landaria.player.action.load") { putExtra("index_track", index) }
            rule.send("app.landaria.player.action.Instantly.Play")
            rule.play(700)
            assertEquals(next, title())
            assertTrue(PlayingService.isPlaying && PlayingService.bassPlayer.currentChannel()!!.isPlaying())
            assertEquals(toasts, ShadowToast.shownToastCount())
        }
        // b is no longer audio, so its load fails.
        File(rule.folder.root, "b.wav").writeText("not audio")
        // Tapping b shows one error and moves on to c, which plays.
        tap(1, "c", 1)

        // a VK track the VK API doesn't know, then one shorter than the gapless lead, whose preload of the first fails
        StandIns.servers.vk
        // The first track is unknown to the VK API; the second is known.
        val vk = VkAudios(listOf(VkAudio(9, 9, "lost", null, 3, null), VkAudio(101, 1, "Morning Tune", "Lark", 4, null)), PlayingService.playlist.state())
        EventBus.getDefault().post(PlayingService.ServiceContentMessage(vk, 0))
        // Tapping the first shows a second error and lands on Morning Tune.
        tap(0, "Morning Tune", 2)
    }

    /** The class init, as in a new process after a rescan put a track before the last one played. */
    @Test
    fun theClassInitRestoresTheLastTrackPlayed() {
        // The last track is saved as b at index 1.
        App.prefs().edit().putInt("index_track", 1).putString("last_title", "b").putString("last_artist", "<unknown>").commit()
        // aa sorts before b, so after the scan b sits at index 2.
        File(rule.folder.root, "aa.wav").writeBytes(VkApiStandIn.wav(1))
        MediaScanner.scanner.scan()
        val name = PlayingService::class.java.name
        val parent = PlayingService::class.java.classLoader!!
        // Defines PlayingService, and every class whose name starts with its name, from the class
        // bytes, so its static init runs afresh; other classes come from the parent.
        val process = object : ClassLoader(parent) {
            override fun loadClass(className: String, resolve: Boolean): Class<*> =
                    if (!className.startsWith(name)) super.loadClass(className, resolve)
                    else findLoadedClass(className) ?: parent.getResourceAsStream(className.replace('.', '/') + ".class")!!
                            .readBytes().let { defineClass(className, it, 0, it.size) }
        }
        // true initialises the class, which runs the restore.
        val service = Class.forName(name, true, process)
        // The index is found by name: 2, not the saved 1.
        assertEquals(2, service.getDeclaredField("indexTrack").apply { isAccessible = true }.get(null))
    }

    @Test
    fun theSleepTimerFromTheMenuStopsAfterTracksOrMinutes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.create()
        fun sleep(minutes: String, tracks: String) {
            // Menu item 4 opens the sleep dialog.
            activity.getMenuFragment().view.let { (it as ListView).performItemClick(it, 4, 4) }
            rule.settle()
            val dialog = activity.supportFragmentManager.findFragmentByTag("sleep")!!.view!!
            dialog.findViewById<EditText>(R.id.sleepMinutes).setText(minutes)
            dialog.findViewById<EditText>(R.id.sleepTracks).setText(tracks)
            dialog.findViewById<View>(R.id.buttonSure).performClick()
            rule.settle()
        }
        // Tracks only, so no minute timer is set.
        sleep("", "2")
        assertNull(SleepDialog.timer)
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
        rule.send("app.landaria.player.action.Instantly.Play")
        // b and c play, then playback stops.
        rule.play(6200)
        assertFalse(PlayingService.isPlaying)

        val set = System.currentTimeMillis()
        // Minutes only.
        sleep("1", "")
        rule.send("app.landaria.player.action.Instantly.Play")
        assertEquals(519815, PlayingService.sleepTrackLimit)
        // Real time, not playback time: waits up to 75 s for the timer to stop playback, settling
        // every 200 ms.
        while (PlayingService.isPlaying && System.currentTimeMillis() - set < 75_000) {
            Thread.sleep(200)
            rule.settle()
        }
        assertFalse(PlayingService.isPlaying)
        // It stopped no earlier than the one minute that was set.
        assertTrue(System.currentTimeMillis() - set >= 60_000)
        assertNull(SleepDialog.timer)
    }
}
