/*
 * Builds a fixed three-file library in a temporary folder before each test, scans it, resets
 * PlayingService's static playback state and drives one PlayingService through Robolectric's
 * ServiceController. Tests call create first, then send to deliver start intents, settle to drain
 * the main looper, the Async executor and queued startService intents, and play to advance the
 * main looper's clock in steps. after destroys the service, drops background tasks that have not
 * started and deletes the folder, so no service or queued work carries into the next test.
 */
package app.landaria.player.Services

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import app.landaria.player.App
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.states.LibraryState
import app.landaria.player.Tasks.MediaScanner
import app.landaria.player.Utils.Async
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import stubs.server.VkApiStandIn
import java.io.File
import java.time.Duration

/**
 * The library of the tests: a.wav of 12 s, b.wav and c.wav of 3 s, scanned as the app scans them,
 * and PlayingService created as the system creates it, with the intents the app starts it with
 * handed on to it.
 */
class ServiceRule : ExternalResource() {
    val folder = TemporaryFolder()
    lateinit var controller: ServiceController<PlayingService>
    val service: PlayingService get() = controller.get()
    /**
     * Incremented for every intent delivered, by send or by settle, so each onStartCommand call
     * gets a new id.
     */
    private var startId = 1

    override fun before() {
        folder.create()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Names come from 'a' + i, so indices 0, 1 and 2 give a.wav of 12 s, b.wav of 3 s and
        // c.wav of 3 s.
        listOf(12, 3, 3).forEachIndexed { i, seconds -> File(folder.root, "${'a' + i}.wav").writeBytes(VkApiStandIn.wav(seconds)) }
        // commit writes synchronously, so the scan below already sees the folder setting.
        App.prefs().edit().putStringSet("scanfolder2", setOf(folder.root.path)).putBoolean("notify_new_tracks", false).commit()
        MediaScanner.scanner.scan()
        // These statics outlive a test in the same process, so each is reset here before any
        // service exists.
        PlayingService.playlist = LibraryState().createList()
        PlayingService.indexTrack = 0
        PlayingService.isPlaying = false
        PlayingService.musicLoaded = false
        PlayingService.loop = Loop.List
        PlayingService.resetSleepTracks(519815)
    }

    /** Creates the service (ending the one before, as stopSelf does). */
    fun create(): PlayingService {
        // Destroying the previous controller first leaves only one live service, and controller
        // always points at the latest.
        if (::controller.isInitialized) controller.destroy()
        controller = Robolectric.buildService(PlayingService::class.java).create()
        settle()
        return service
    }

    override fun after() {
        if (::controller.isInitialized) controller.destroy()
        // Clearing the queue drops tasks not yet started; a task already running is not stopped by
        // this.
        Async.executor().queue.clear()
        folder.delete()
    }

    /** Starts the service with `action`, as startService does. */
    fun send(action: String, extras: Intent.() -> Unit = {}) {
        service.onStartCommand(Intent(action).apply(extras), 0, startId++)
        settle()
    }

    /**
     * Runs the loads in the background and what they post, and hands the service the intents that
     * it was started with meanwhile, until nothing is left to do now.
     */
    fun settle() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        // Ends only after ten passes in a row find nothing to do; each pass sleeps 2 ms, so about
        // 20 ms of quiet. Any idle looper work, busy executor or delivered intent resets quiet to
        // 0.
        while (quiet < 10) {
            quiet++
            if (!looper.isIdle) {
                looper.idle()
                quiet = 0
            }
            while (Async.executor().activeCount > 0 || Async.executor().queue.isNotEmpty()) {
                Thread.sleep(2)
                quiet = 0
            }
            // Intents started meanwhile are taken one at a time; one with no action, or arriving
            // after the service stopped itself, is consumed but not delivered.
            while (::controller.isInitialized) {
                val intent = app.nextStartedService ?: break
                if (intent.action != null && !shadowOf(service).isStoppedBySelf) service.onStartCommand(intent, 0, startId++)
                quiet = 0
            }
            Thread.sleep(2)
        }
    }

    /** Lets `millis` of the clock pass: the playing channel moves on, and its syncs fire. */
    fun play(millis: Long, step: Long = 100) {
        var left = millis
        while (left > 0) {
            // The last step is trimmed so the total equals millis: 250 with step 100 runs 100,
            // 100, then 50.
            val step = minOf(left, step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }
}
