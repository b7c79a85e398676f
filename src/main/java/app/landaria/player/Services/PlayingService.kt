/*
 * Runs the app's background playback service, keeping the shared playlist, current index, loop
 * mode and BASS player in its companion so activities, widgets and dialogs can read them. Start
 * commands, broadcasts, EventBus events, media buttons, phone-call changes and audio-focus changes
 * all become play, pause, skip, loop or shuffle operations. A track loads through loadCurrentTrack
 * and loadMusic, which resolve a URL and run a CurrentMusicRunnable on the shared executor to
 * create and start a channel. Gapless playback instead preloads the next channel in
 * prepareGaplessChannel and switches to it in onTrackComplete. Every state change fans out through
 * one CompositeReporter to the event bus, notification, widgets, media session, scrobbler and
 * plugin reporters.
 */
package app.landaria.player.Services

import android.annotation.TargetApi
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.graphics.ColorUtils
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import app.landaria.player.Activities.DummyActivity
import app.landaria.player.Activities.LockScreenActivity
import app.landaria.player.Activities.NotifPrefActivity
import app.landaria.player.App
import app.landaria.player.AppConfig
import app.landaria.player.Datas.CoverImageData
import app.landaria.player.Datas.UrlDataLoader
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.main.AudioUrlData
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Datas.main.LocalAudioCue
import app.landaria.player.Datas.models.NotifTheme
import app.landaria.player.Datas.models.TagData
import app.landaria.player.Datas.states.AbsState
import app.landaria.player.Datas.states.RestoredState
import app.landaria.player.Datas.states.ShuffleState
import app.landaria.player.Dialogs.LoopDialog
import app.landaria.player.Dialogs.SleepDialog
import app.landaria.player.Fragments.PlaybackFragment
import app.landaria.player.Helpers.BassPlayer
import app.landaria.player.Helpers.Channel
import app.landaria.player.Helpers.ChannelG
import app.landaria.player.Helpers.CheckMediaChangeWorker
import app.landaria.player.Helpers.CoverDatabase
import app.landaria.player.Helpers.Logger
import app.landaria.player.Helpers.WidgetUpdater
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.Tasks.AudioLoadTask
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.Connectivity
import app.landaria.player.Utils.CoverKeys
import app.landaria.player.Utils.CoverUtils
import app.landaria.player.Utils.EqualityUtils
import app.landaria.player.Utils.ErrorReporter
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.FileUtils
import app.landaria.player.Utils.ColorUtils.ColorPair
import app.landaria.player.Utils.Messages
import app.landaria.player.Utils.PaletteUtils
import app.landaria.player.Utils.PositionsSerializer
import app.landaria.player.Utils.ResourceHelper
import app.landaria.player.Utils.applySchedulers
import app.landaria.player.Widgets.AbstractWidget
import app.landaria.player.plugin.defaultState
import app.landaria.player.vk.api.AbsWebViewController
import app.landaria.player.vk.api.model.VkAudio
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.image.CloseableImage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.Arrays
import java.util.Observable
import java.util.Observer
import java.util.Random
import kotlin.jvm.internal.Ref

/**
 * Also listens to BassPlayer callbacks for track completion, gapless preparation, buffered-file
 * saves and messages. These callbacks do not touch views directly: notification work, messages and
 * track switches are posted to handler.
 */
class PlayingService : MediaBrowserServiceCompat(), BassPlayer.BassPlayerListener {

    companion object {
        /**
         * True once a channel for the current track has been created and started, or a gapless
         * channel has taken over. unload clears it, and saveCurrentTime and playPause use it to
         * choose between resuming and loading.
         */
        @Volatile
        var musicLoaded = false

        /**
         * Position of the current track in playlist. Callers keep it non-negative: init clamps
         * with maxOf, and the load action assigns only indexes that are zero or above. A negative
         * assignment ends in IllegalStateException.
         */
        @Volatile
        var indexTrack = 0
            set(value) {
                field = value
                if (value < 0) {
                    throw IllegalStateException("index cannot be negative $value")
                }
            }

        /**
         * Requested play state, not a report from the player: playPause flips it before a track is
         * loaded, so it can be true while musicLoaded is still false.
         */
        @Volatile
        var isPlaying = false

        /**
         * Active loop mode. applyLoop persists it under loop_extra_enum, the key init reads back.
         */
        @Volatile
        var loop: Loop = Loop.List

        /**
         * Completed tracks since the last resetSleepTracks; checkSleepTracks compares it with
         * sleepTrackLimit after each completion.
         */
        var sleepTrackCounter = 0

        // 519815 means that the sleep timer by tracks is off
        var sleepTrackLimit = 519815

        /**
         * Replaced as a whole by setPlaylist and clonePlaylist, never edited in place here. It
         * starts as the list created by the default plugin state.
         */
        @Volatile
        var playlist: AudioList<*> = App.plugins().defaultState().createList()

        /**
         * foreground follows the startForeground/stopForeground calls made through
         * setForegroundState, while notifVisible records whether the player notification counts as
         * shown. The two can differ: a paused notification is visible but not in the foreground.
         */
        var foreground = false
        var notifVisible = false

        /**
         * Cover, download and power options copied from preferences by prepareSettings and updated
         * by applySettingChange; the private setters keep writes inside the service.
         */
        var downloadArtPhone = false
            private set
        var coverOnlyWifi = false
            private set
        var coverWithoutExt = false
            private set
        var powerSaving = false
            private set
        var powerTranslate = false
            private set
        var saveVkFile = false
            private set
        var vkWithoutExt = false
            private set

        /**
         * The single player shared by the companion's seek, speed and pitch helpers and by the
         * service instance.
         */
        val bassPlayer = BassPlayer()
        val random = Random()

        // idle time after which the service is closed
        private val disposeDelay = 300000

        val coverSize = ResourceHelper.dpToPx(200)

        /**
         * What-codes for ServiceHandler messages. Each must differ from the others, because
         * handleMessage dispatches on them.
         */
        private var msgUpdate = 666
        private var msgError = 777
        private var msgOom = 999
        private var msgLoadCover = 294
        /**
         * Preference key holding the serialized shuffle permutation; saveShuffled writes it, and
         * restoreShuffled reads and then removes it.
         */
        private var shuffledPositionsKey = "shuffled_positions"

        /**
         * Posted 50 ms after a track is buffered, from updatePlaybackState, so pending effects are
         * applied to the channel that has just been set.
         */
        private val channelStateRunnable = Runnable { bassPlayer.applyPendingEffects() }

        /**
         * Runs on first use of the companion. It restores the last played index with
         * findLastTrackIndex, which may return -1, so the result is clamped to 0. A stored
         * next-type loop falls back to List when no next list is available.
         */
        init {
            indexTrack = maxOf(findLastTrackIndex(playlist), 0)
            loop = Loop.fromOrdinal(App.prefs().getInt("loop_extra_enum", Loop.List.ordinal))
            if (loop.isNextType() && !Loop.isNextAvailable()) {
                loop = Loop.List
            }
        }

        val currentIndex: Int
            get() = indexTrack

        /**
         * Gives 0 when the index lies past the end of the playlist, for example while the list is
         * still empty during a restore.
         */
        fun currentCueStart(): Int {
            val index = currentIndex
            return if (playlist.size() > index) playlist.get(index).cueStart() else 0
        }

        fun currentState(): AbsState<*> {
            return playlist.state()
        }

        fun isShuffle(): Boolean {
            return ShuffleState.isShuffle(currentState().queueState())
        }

        /**
         * Switches between next-type loops, which continue into another list, and plain loops, as
         * Loop.isNextAvailable changes. Each kind is remembered in its own preference slot so the
         * user's choice returns later. Example: loop is NextStop, next lists become unavailable,
         * and the plain slot holds Track. NextStop is saved to the next slot, the plain slot is
         * cleared, and Track is returned. The change is also sent through sendLoop, so the
         * persisted loop catches up on the main thread.
         */
        fun resolveLoop(): Loop {
            var result = loop
            if (loop.isNextType()) {
                if (!Loop.isNextAvailable()) {
                    val editor = App.prefs().edit()
                    editor.putInt("key.previous_next_value", loop.ordinal)
                    var previous = App.prefs().getInt("key.previous_not_next_value", -1)
                    // Only ordinals below NextStop count as a remembered plain loop; -1 or a
                    // next-type value falls back to List.
                    if (previous >= 0 && previous < Loop.NextStop.ordinal) {
                        editor.putInt("key.previous_not_next_value", -1)
                    } else {
                        previous = Loop.List.ordinal
                    }
                    editor.apply()
                    result = Loop.fromOrdinal(previous)
                    sendLoop(result)
                }
            } else if (Loop.isNextAvailable()) {
                // With nothing stored this defaults to NextList. A slot already cleared to -1
                // leaves the loop unchanged.
                val previous = App.prefs().getInt("key.previous_next_value", Loop.NextList.ordinal)
                if (previous >= 0) {
                    val nextLoop = Loop.fromOrdinal(previous)
                    val editor = App.prefs().edit()
                    if (nextLoop.isNextType()) {
                        editor.putInt("key.previous_not_next_value", loop.ordinal)
                        sendLoop(nextLoop)
                        result = nextLoop
                    }
                    // The next slot is cleared even when its stored value was not next-type, so a
                    // stale value is not restored later.
                    editor.putInt("key.previous_next_value", -1).apply()
                }
            }
            return result
        }

        private fun savedShuffledPositions(): ArrayList<Int> {
            return PositionsSerializer.parse(App.prefs().getString(shuffledPositionsKey, null))
        }

        /**
         * Builds the identity order 0 until count; a count of 3 gives [0, 1, 2].
         */
        private fun createPositions(count: Int): ArrayList<Int> {
            val list = ArrayList<Int>(count)
            list.addAll(0 until count)
            return list
        }

        /**
         * Seeks, then sends UPDATE_PLAYBACK_STATE as a start command so the media session
         * publishes the new position. While the app is in the background the start is posted 1.5 s
         * later on the main handler. setSpeed and setPitch follow the same path.
         */
        fun seekTo(position: Int) {
            bassPlayer.seekTo(position)
            val context = App.instance
            Logger.log("sendMessagePlayingServiceForeground app.landaria.player.action.UPDATE_PLAYBACK_STATE")
            val intent = Intent(context, PlayingService::class.java)
                    .setAction("app.landaria.player.action.UPDATE_PLAYBACK_STATE")
            if (App.instance.isInForeground) {
                context.startService(intent)
            } else {
                App.mainHandler().postDelayed({ context.startService(intent) }, 1500L)
            }
        }

        fun setSpeed(value: Int) {
            bassPlayer.setSpeed(value)
            val context = App.instance
            Logger.log("sendMessagePlayingServiceForeground app.landaria.player.action.UPDATE_PLAYBACK_STATE")
            val intent = Intent(context, PlayingService::class.java)
                    .setAction("app.landaria.player.action.UPDATE_PLAYBACK_STATE")
            if (App.instance.isInForeground) {
                context.startService(intent)
            } else {
                App.mainHandler().postDelayed({ context.startService(intent) }, 1500L)
            }
        }

        fun setPitch(value: Int) {
            bassPlayer.setPitch(value)
            val context = App.instance
            Logger.log("sendMessagePlayingServiceForeground app.landaria.player.action.UPDATE_PLAYBACK_STATE")
            val intent = Intent(context, PlayingService::class.java)
                    .setAction("app.landaria.player.action.UPDATE_PLAYBACK_STATE")
            if (App.instance.isInForeground) {
                context.startService(intent)
            } else {
                App.mainHandler().postDelayed({ context.startService(intent) }, 1500L)
            }
        }

        /**
         * Passing 519815 turns the track-count sleep timer off, as stopPlayback and the sleep
         * event do.
         */
        fun resetSleepTracks(limit: Int) {
            sleepTrackCounter = 0
            sleepTrackLimit = limit
        }

        /**
         * Indexes the playlist without a bounds check; use currentAudioOrNull when the list may be
         * empty or the index stale.
         */
        fun currentAudio(): AbsAudio {
            return playlist.get(indexTrack)
        }

        fun currentAudioOrNull(): AbsAudio? {
            return playlist.getOrNull(indexTrack)
        }

        /**
         * Flips the shuffle flag within each pair: 0 and 1 swap, and 2 and 3 swap.
         * changeQueueState treats 1 and 3 as shuffled and 0 and 2 as ordered. Any other value
         * throws.
         */
        fun nextQueueState(queueState: Int): Int {
            return when (queueState) {
                0 -> 1
                1 -> 0
                2 -> 3
                3 -> 2
                else -> throw IllegalStateException("unknown queue state " + currentState().queueState())
            }
        }

        /**
         * Swaps the shared playlist for playlist.clone() and returns the new instance, so later
         * edits go to the replacement.
         */
        fun clonePlaylist(): AudioList<*> {
            playlist = playlist.clone()
            return playlist
        }

        /**
         * Draws until the result differs from except. With 0 or 1 items there is no other index,
         * so it returns 0. Example: count 2, except 1 gives 0. An except outside the range lets
         * the first draw stand.
         */
        fun randomExcept(count: Int, except: Int): Int {
            if (count != 0 && count != 1) {
                var nextInt = random.nextInt(count)
                while (nextInt == except) {
                    nextInt = random.nextInt(count)
                }
                return nextInt
            }
            return 0
        }

        /**
         * Reads the saved permutation, deletes it from preferences, and applies it with true as
         * the second argument; saveShuffled passes false.
         */
        fun restoreShuffled(): AudioList<*> {
            val positions = savedShuffledPositions()
            App.prefs().edit().remove(shuffledPositionsKey).apply()
            return playlist.withPositions(positions, true)
        }

        /**
         * Palette colors serve only the custom notification layouts used before Android O while
         * oreo_notif is on. A missing or recycled bitmap gets a fixed fallback pair. On O and
         * later, or with the option off, it returns null.
         */
        fun colorsFor(bitmap: Bitmap?): ColorPair? {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && App.prefs().getBoolean("oreo_notif", true)) {
                if (bitmap != null && !bitmap.isRecycled) PaletteUtils.extractColors(bitmap)
                else ColorPair(-1, -14013884)
            } else {
                null
            }
        }

        /**
         * Reaches the hidden LockPatternUtils class through reflection and compares the active
         * password quality with 65536. Any failure, such as a missing class or method, is logged
         * and reported as not insecure.
         */
        private fun isLockPatternInsecure(context: Context): Boolean {
            try {
                val lockUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils")
                val lockUtils = lockUtilsClass.getConstructor(Context::class.java).newInstance(context)
                val method: Method = lockUtilsClass.getMethod("getActivePasswordQuality")
                val lockProtectionLevel = method.invoke(lockUtils) as Int
                Logger.debug("lockProtectionLevel = $lockProtectionLevel")
                return lockProtectionLevel < 65536
            } catch (e: Exception) {
                Logger.error(e)
                return false
            }
        }

        /**
         * Shuffles positions in place, walking i from the last index down to 1 and swapping
         * positions[i] with a random index in 0..i. The index keep is never chosen and is skipped
         * as i, so the value at keep stays put. A pick adjacent (±1) to the previously placed
         * value is redrawn once, so neighbours may still follow each other. Lists of size 0 or 1
         * come back unchanged. Example: size 3, keep 0: i=2 swaps with 1 or 2, then i=1 swaps with
         * itself.
         */
        private fun shuffle(positions: ArrayList<Int> = createPositions(playlist.size()),
                            keep: Int = indexTrack): ArrayList<Int> {
            val size = positions.size
            if (size != 0 && size != 1) {
                var previous = 0
                for (i in size - 1 downTo 1) {
                    if (i != keep) {
                        var index = random.nextInt(i + 1)
                        while (index == keep) {
                            index = random.nextInt(i + 1)
                        }
                        var shuffledPos = positions[index]
                        // avoids neighbouring tracks following each other
                        if (shuffledPos + 1 == previous || shuffledPos - 1 == previous) {
                            index = random.nextInt(i + 1)
                            while (index == keep) {
                                index = random.nextInt(i + 1)
                            }
                            shuffledPos = positions[index]
                        }
                        // MutableList.set returns the old element, so this single line swaps
                        // positions[i] and positions[index].
                        positions[index] = positions.set(i, shuffledPos)
                        previous = shuffledPos
                    }
                }
            }
            return positions
        }

        /**
         * Persists the permutation so restoreShuffled can undo it later, then returns the playlist
         * reordered by it.
         */
        fun saveShuffled(shuffledPositions: ArrayList<Int>): AudioList<*> {
            App.prefs().edit().putString(shuffledPositionsKey, PositionsSerializer.serialize(shuffledPositions)).apply()
            return playlist.withPositions(shuffledPositions, false)
        }

        /**
         * Opens the file with MediaMetadataRetriever, reads album and genre only when readTags is
         * set, and extracts any embedded image. The image is saved to the covers folder and
         * recorded in CoverDatabase under the first key built from artist, title and album. Any
         * exception is logged and the partly filled TagData is returned; the retriever is released
         * in every case.
         */
        fun readTagCover(path: String, artist: String?, title: String, withoutExtension: Boolean, readTags: Boolean): TagData {
            val data = TagData()
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                if (readTags) {
                    data.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    data.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                }
                val coverData = CoverImageData.fromFile(path)
                if (coverData.imageData != null) {
                    val key = CoverKeys.keysFor(artist, title, data.album(), true).first()
                    val saved = CoverUtils.saveCover(CoverUtils.coversDir(), coverData.imageData!!,
                            coverData.mimeType(), withoutExtension = withoutExtension)
                    if (saved != null) {
                        CoverDatabase.getInstance().insert(key, saved.path(), null, false, saved.width(), saved.height(), saved.color())
                        data.setHasCover(true)
                    }
                }
            } catch (e: Exception) {
                Logger.error("Error during read cover from tag", e)
            } finally {
                retriever.release()
            }
            return data
        }

        /**
         * Same as above, with artist and title from the audio and the coverswithoutext setting.
         */
        fun readTagCover(path: String, audio: AbsAudio, readTags: Boolean): TagData {
            return readTagCover(path, audio.artist, audio.title, coverWithoutExt, readTags)
        }

        /**
         * Links trackPath to the cover already stored for the audio's first cover key, under link
         * type type (1 by default). Returns false and saves nothing when the database has no
         * entry.
         */
        fun saveCoverPath(audio: AbsAudio, trackPath: String, type: Int = 1): Boolean {
            val entry = CoverDatabase.getInstance().find(CoverKeys.keysFor(audio, true).first())
            val coverPath = entry?.path()
            if (coverPath != null) {
                App.coverLinks().save(type, trackPath, coverPath)
                return true
            }
            return false
        }

        /**
         * Uses KeyguardManager.isKeyguardSecure. If that throws, it falls back to the reflective
         * check before Android M and answers false on newer versions.
         */
        fun isLockScreenInsecure(c: Context): Boolean {
            return try {
                !(c.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardSecure
            } catch (e: Throwable) {
                Logger.error(e)
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M && isLockPatternInsecure(c)
            }
        }

        /**
         * Applies the checks in order: the track must be loadable, phone downloads enabled, and
         * power saving with powertranslate off. Next comes the network: Wi-Fi when coverswifi is
         * set, otherwise any connection. Last, the audio must have no cover and no database entry
         * under its first key.
         */
        fun canDownloadCover(audio: AbsAudio): Boolean {
            if (!AudioLoadTask.canLoad(audio)) {
                return false
            }
            if (!downloadArtPhone) {
                Logger.debug("cover: don't download because prefDownloadArtPhone false")
                return false
            }
            if (powerSaving && powerTranslate) {
                Logger.debug("cover: don't download because powersaving enabled")
                return false
            }
            if (coverOnlyWifi) {
                if (!Connectivity.isWifi(App.instance)) {
                    Logger.debug("cover: don't download because only by wifi!")
                    return false
                }
            } else if (!Connectivity.isOnline()) {
                Logger.debug("cover: don't download because Online false")
                return false
            }
            return !audio.hasCover() && !CoverDatabase.getInstance()
                    .contains(CoverKeys.keysFor(audio, true).first())
        }

        /**
         * Delivers the loop as a start command, so handleIntent and handleLoopIntent apply, report
         * and persist it. No toast extra is set.
         */
        fun sendLoop(loop: Loop) {
            val application: Application = App.instance
            application.startService(Intent(application, PlayingService::class.java)
                    .setAction("app.landaria.player.action.loop").putExtra("loop_extra_enum", loop.ordinal))
        }

        /**
         * Returns null for null text. Fonts 0 to 3 select the default family, sans-serif, serif or
         * monospace; any other code throws. Both spans cover the whole text. Example: bold, not
         * italic, font 2 gives a serif TypefaceSpan plus a BOLD StyleSpan.
         */
        fun styledText(bold: Boolean, italic: Boolean, font: Int, text: String?): CharSequence? {
            if (text == null) {
                return null
            }
            val string = SpannableString(text)
            val style = if (bold && italic) {
                Typeface.BOLD_ITALIC
            } else if (bold) {
                Typeface.BOLD
            } else if (italic) {
                Typeface.ITALIC
            } else {
                Typeface.NORMAL
            }
            val family: String? = when (font) {
                0 -> null
                1 -> "sans-serif"
                2 -> "serif"
                3 -> "monospace"
                else -> throw IllegalArgumentException("Invalid font passed = $font")
            }
            if (family != null) {
                string.setSpan(TypefaceSpan(family), 0, text.length, 0)
            }
            if (style != Typeface.NORMAL) {
                string.setSpan(StyleSpan(style), 0, text.length, 0)
            }
            return string
        }

        /**
         * Without an explicit mode it moves to loop.next(). The new mode is reported before it is
         * persisted under loop_extra_enum.
         */
        fun applyLoop(stateReporter: PlaybackReporter, loop: Loop = Companion.loop.next()) {
            Companion.loop = loop
            stateReporter.onLoopChanged(loop)
            App.prefs().edit().putInt("loop_extra_enum", loop.ordinal).apply()
        }

        /**
         * Tries the saved index_track first and accepts it if artist and title still match there.
         * Otherwise it scans from the start for the first matching track and returns -1 when none
         * matches. Example: a saved index of 5 in a 3-item list skips the fast check and goes to
         * the scan.
         */
        fun findLastTrackIndex(localAudios: AudioList<*>): Int {
            val preferences = App.prefs()
            val title = preferences.getString("last_title", "uk")
            val artist = preferences.getString("last_artist", "uk")
            val index = preferences.getInt("index_track", 0)
            val size = localAudios.size()
            if (size > index) {
                val audio = localAudios.get(index)
                if (EqualityUtils.areEqual(artist, audio.artist) && EqualityUtils.areEqual(title, audio.title)) {
                    return index
                }
            }
            for (i in 0 until size) {
                val audio = localAudios.get(i)
                if (artist == audio.artist && title == audio.title) {
                    return i
                }
            }
            return -1
        }
    }

    /**
     * Despite its name, holds the error message of a failed gapless load, written by loadMusic and
     * CurrentMusicRunnable.handleError. onTrackComplete reports it once the sounding track ends;
     * stopPlayback clears it.
     */
    @Volatile
    private var pendingTrackPath: String? = null
    var pendingTrackPathValue: String?
        get() = pendingTrackPath
        set(value) {
            pendingTrackPath = value
        }
    /**
     * Target of the upcoming gapless switch, computed by prepareGaplessChannel. completeGapless
     * and onTrackComplete consume it and reset it to null, and so does stopPlayback.
     */
    @Volatile
    private var nextListInfo: NextListGetter.NextListInfo? = null

    /**
     * These lateinit reporters are created in prepareSettings and onCreate; touching them before
     * onCreate throws.
     */
    lateinit var widgetUpdater: WidgetUpdater
    lateinit var notifCreator: NotificationCreator
    lateinit var mediaSessionReporter: MediaSessionController
    lateinit var shakeSensorHelper: ShakeSensorHelper
    lateinit var scrobbleReporter: Scrobbler
    lateinit var activityStateReporter: EventBusReporter

    /**
     * Registered in registerCommandReceiver and unregistered in onDestroy.
     */
    private var commandReceiver: BroadcastReceiver? = null
    private lateinit var audioManager: AudioManager
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Created on first use; onCreate registers it with TelephonyManager and onDestroy passes the
     * same instance with LISTEN_NONE.
     */
    private val callStateListener by lazy { CallStateListener() }

    /**
     * Mirrors of preference switches, read in prepareSettings and updated by applySettingChange.
     */
    private var afterCallEnabled = false
    private var headsetPlugEnabled = false
    private var headsetMiniEnabled = false
    private var powerEffects = false
    private var onVolumeZero = true

    /**
     * Fans each playback event out to every reporter collected in onCreate.
     */
    private lateinit var commonStateReporter: CompositeReporter
    /**
     * Created on the thread that builds the service. Delayed skips, dispose timers and
     * ServiceHandler messages all run on it.
     */
    val handler: Handler = ServiceHandler(this)
    /**
     * Set when volume reaching zero paused playback, so that raising the volume resumes only that
     * pause.
     */
    private var pausedByVolume = false
    /**
     * The pending cover-and-notification refresh; each track change removes the old one before
     * posting a new one.
     */
    private var audioTask: AudioTask? = null
    @Volatile
    private var currentMusicRunnable: CurrentMusicRunnable? = null
    /**
     * Equalizer switch, passed to bassPlayer.setEffects together with the power options.
     */
    private var equalizerEnabled = false
    /**
     * Latest HEADSET_PLUG state, where 1 means plugged.
     */
    private var headsetState = 0
    /**
     * pausedForResume marks a pause caused by a call or focus loss. headsetStateOnPause lets
     * shouldResume refuse to resume if the headset changed in the meantime.
     */
    private var pausedForResume = false
    private var headsetStateOnPause = 0
    /**
     * The latest cover image request; doAfterLoadCover closes it when a newer request arrives.
     */
    private var imageDataSource: DataSource<CloseableReference<CloseableImage>>? = null
    /**
     * Subscription to the URL loader of the last loadMusic call; the next call disposes it.
     */
    private var loadDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Kept so that onDestroy on O and later abandons the most recent focus request.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * True below Lollipop. There notifications stay ongoing and show a close button.
     */
    val legacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    /**
     * Any change reported by the current playlist (a java.util.Observable) refreshes the current
     * track's cover and notification. setPlaylist moves this observer to each new list.
     */
    private val playlistObserver = Observer { _: Observable?, _: Any? -> reloadCover() }

    /**
     * Sends the close broadcast; commandReceiver turns it into stopPlayback.
     */
    private val disposeRunnable: Runnable by lazy {
        Runnable { App.instance.sendBroadcast(Intent("app.landaria.player.action.close")) }
    }

    /**
     * Skips only if playback is still wanted when it fires. handleIntent removes it for user
     * commands.
     */
    private val nextSongAfterError: Runnable by lazy {
        Runnable {
            if (isPlaying) {
                switchTrack()
            }
        }
    }

    /**
     * MediaStore changes only schedule CheckMediaChangeWorker; no scan runs here.
     */
    val mediaChangeContentObserver: ContentObserver by lazy {
        object : ContentObserver(App.mainHandler()) {
            override fun onChange(selfChange: Boolean) {
                CheckMediaChangeWorker.schedule(App.instance)
            }
        }
    }

    /**
     * Non-null while a playlist restore is in progress. cache() lets runAfterRestore and
     * onNotifAction subscribe later and get the same result without restoring twice.
     */
    var restoreObservable: io.reactivex.Observable<RestoredState>? = null
    /**
     * Set on transient or permanent focus loss and cleared on gain; while set, plugging a headset
     * does not start playback.
     */
    var audioFocusLost = false

    /**
     * When paused, restarts the 300 000 ms (5 minute) idle timer that closes the service; while
     * playing, cancels it.
     */
    private fun checkDispose() {
        Logger.debug("check count toDispose called $isPlaying")
        if (!isPlaying) {
            scheduleDispose()
        } else {
            cancelDispose()
        }
    }

    /**
     * Called once per completed track. Example: with a limit of 3, the third completion brings the
     * counter to 3, turns the timer off and posts the sleep event, which stops playback. The true
     * result tells callers not to advance.
     */
    private fun checkSleepTracks(): Boolean {
        val limit = sleepTrackLimit
        if (limit != 519815) {
            sleepTrackCounter++
            if (sleepTrackCounter >= limit) {
                sleepTrackLimit = 519815
                handler.post { postEvent("app.landaria.player.action.sleep") }
                return true
            }
        }
        return false
    }

    private fun registerCommandReceiver() {
        commandReceiver = object : BroadcastReceiver() {
            // the first delivery of these broadcasts is ignored
            private var headsetStickySkipped = false
            private var connectivityStickySkipped = false

            // Runs on the main thread for each action added to the filter below.
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null && intent.action != null) {
                    val action = intent.action
                    Logger.debug("focus: onReceive action = $action")
                    if (action != null) {
                        when (action) {
                            "android.intent.action.SCREEN_OFF" -> {
                                // Opens the lock screen activity when the screen turns off,
                                // outside a call, with the notification shown and the lockscreen
                                // preference on.
                                if (!Connectivity.isInCall(context) && notifVisible
                                        && App.prefs().getBoolean("lockscreen", true)) {
                                    val lockIntent = Intent(context, LockScreenActivity::class.java)
                                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(lockIntent)
                                }
                            }
                            "android.media.VOLUME_CHANGED_ACTION" -> {
                                // With onvolumezero on and outside a call: reaching volume 0 while
                                // playing pauses and sets pausedByVolume. The notification is
                                // hidden only when it was not visible. Raising the volume again
                                // resumes only if that flag is set. The event is forwarded in
                                // every case.
                                val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                                if (!Connectivity.isInCall(context) && onVolumeZero) {
                                    if (streamVolume > 0) {
                                        if (!isPlaying && pausedByVolume) {
                                            playPause(false)
                                        }
                                        pausedByVolume = false
                                    } else if (isPlaying) {
                                        playPause(!notifVisible)
                                        pausedByVolume = true
                                    }
                                }
                                postEvent("android.media.VOLUME_CHANGED_ACTION")
                            }
                            "android.intent.action.HEADSET_PLUG" -> {
                                // Stored even on the skipped first delivery, so shouldResume
                                // compares against the real headset state.
                                headsetState = intent.getIntExtra("state", 0)
                                Logger.debug("focus: headset state = $headsetState")
                                // HEADSET_PLUG is a sticky broadcast and is redelivered as soon as
                                // the receiver registers. Skipping that first delivery keeps
                                // registration from starting playback.
                                if (!headsetStickySkipped) {
                                    headsetStickySkipped = true
                                    return
                                }
                                // Plugging in (state 1) starts playback only with the preference
                                // on, outside a call, and while focus has not been lost.
                                if (!Connectivity.isInCall(context) && headsetPlugEnabled && !audioFocusLost) {
                                    Logger.debug("focus: headset plug $headsetState")
                                    if (headsetState == 1 && !isPlaying) {
                                        handleIntent("app.landaria.player.action.play", false, intent)
                                    }
                                }
                            }
                            "app.landaria.player.action.shuffle" -> handleIntent(action, false, intent)
                            "android.net.conn.CONNECTIVITY_CHANGE" -> {
                                // CONNECTIVITY_CHANGE is sticky as well; its first delivery only
                                // reports the state at registration.
                                if (!connectivityStickySkipped) {
                                    connectivityStickySkipped = true
                                    return
                                }
                                playlist.onConnectivityChanged()
                            }
                            "app.landaria.player.action.loop" -> handleIntent(action, false, intent)
                            "app.landaria.player.action.next" -> handleIntent(action, false, intent)
                            "app.landaria.player.action.play" -> handleIntent(action, false, intent)
                            "android.media.AUDIO_BECOMING_NOISY" -> {
                                // Unplugging pauses only in the foreground, with the headsetplug
                                // preference on and a track playing and loaded. check=false keeps
                                // the notification.
                                Logger.debug("focus: action audio becoming noisy")
                                if (foreground && App.prefs().getBoolean("headsetplug", true)
                                        && isPlaying && musicLoaded) {
                                    stopPlaybackWithState(false)
                                }
                            }
                            "android.bluetooth.device.action.ACL_CONNECTED" -> {
                                // A Bluetooth connection starts playback when the Bluetooth option
                                // is on, outside a call, and while paused.
                                if (!Connectivity.isInCall(context) && headsetMiniEnabled && !isPlaying) {
                                    handleIntent("app.landaria.player.action.play", false, intent)
                                }
                            }
                            "app.landaria.player.action.previous" -> handleIntent(action, false, intent)
                            "app.landaria.player.action.update_widget" -> updateWidgetOnly()
                            "app.landaria.player.action.close" -> stopPlayback()
                        }
                    }
                    // For ordered broadcasts this keeps lower-priority receivers from getting the
                    // same command.
                    if (isOrderedBroadcast) {
                        abortBroadcast()
                    }
                }
            }
        }
        // Each action handled in onReceive must be added here, or it never reaches the receiver.
        val filter = IntentFilter("android.media.AUDIO_BECOMING_NOISY")
        filter.addAction("android.intent.action.SCREEN_OFF")
        filter.addAction("android.intent.action.HEADSET_PLUG")
        filter.addAction("app.landaria.player.action.update_widget")
        filter.addAction("app.landaria.player.action.loop")
        filter.addAction("app.landaria.player.action.shuffle")
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED")
        filter.addAction("android.media.VOLUME_CHANGED_ACTION")
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        filter.addAction("app.landaria.player.action.close")
        filter.addAction("app.landaria.player.action.play")
        filter.addAction("app.landaria.player.action.next")
        filter.addAction("app.landaria.player.action.previous")
        registerReceiver(commandReceiver, filter)
    }

    /**
     * Throws StoppedException past the last item. Example: size 3 and index 2 throws.
     */
    @Throws(NextListGetter.NextListException::class)
    private fun nextIndex(): Int {
        val size = playlist.size()
        val next = indexTrack + 1
        if (next > size - 1) {
            throw NextListGetter.NextListException(NextListGetter.NextListException.Reason.StoppedException)
        }
        return next
    }

    /**
     * Wraps to the last track when already at the first. It also writes indexTrack itself, and an
     * empty list gives 0.
     */
    private fun previousIndexOrLast(): Int {
        return try {
            previousIndex()
        } catch (e: NextListGetter.NextListException) {
            indexTrack = if (playlist.size() == 0) 0 else playlist.size() - 1
            indexTrack
        }
    }

    /**
     * Throws StoppedException at index 0 instead of wrapping.
     */
    @Throws(NextListGetter.NextListException::class)
    private fun previousIndex(): Int {
        val previous = indexTrack - 1
        if (previous == -1) {
            throw NextListGetter.NextListException(NextListGetter.NextListException.Reason.StoppedException)
        }
        return previous
    }

    /**
     * Handles a track end that arrives while the gapless preload is still running. The runnable is
     * marked so that, when its channel is ready, it starts that channel itself. Returns true when
     * the completion is dealt with here. The lock is the one the runnable takes to clear itself,
     * so the check and the mark cannot interleave with that clearing.
     */
    private fun completeGapless(): Boolean {
        val audio: AbsAudio?
        synchronized(this) {
            // Read once: loadMusic replaces the field on the main thread without this lock.
            val runnable = currentMusicRunnable
            if (runnable != null && runnable.loadMusicData.forGapless
                    && !runnable.isCancelled) {
                val info = nextListInfo
                nextListInfo = null
                // If the preloaded audio is not the planned next track, the preload is abandoned
                // for a normal stop-and-next.
                if (!EqualityUtils.areEqual(runnable.loadMusicData.urlData.audio(), audioForInfo(info))) {
                    postStopAndNext()
                    return true
                }
                runnable.markGaplessRequested()
                // Moves the index before the runnable finishes, because the runnable checks
                // playlist.get(currentIndex) against its own audio before starting.
                handleNextListInfo(info!!)
                audio = runnable.loadMusicData.urlData.audio()
                Logger.debug("gapless: currentMusicRunnable.callGaplessOnComplete() indexTrack = $indexTrack")
            } else {
                audio = null
            }
        }
        if (audio != null) {
            postGaplessTrackStarted(audio)
            return true
        }
        return false
    }

    /**
     * Reloads the current track from the start on the main thread. Used when a gapless channel
     * cannot be chained.
     */
    private fun postReloadCurrent() {
        handler.post { loadCurrentTrack(true, 0) }
    }

    private fun shouldResume(): Boolean {
        return pausedForResume && !isPlaying && headsetStateOnPause == headsetState
    }

    /**
     * Runs on the main thread: releases the loaded channel, then advances by loop rules (byLoop
     * true, no forced next list, forward).
     */
    private fun postStopAndNext() {
        handler.post {
            unload()
            switchTrack(true, false, true)
        }
    }

    private fun showMemoryError() {
        showErrorAndSkip(getString(R.string.error_memory_unavailable))
    }

    /**
     * Besides copying preferences, this builds notifCreator, widgetUpdater, the shake helper and
     * the scrobbler. onCreate needs them to exist before it builds the reporter list.
     */
    private fun prepareSettings() {
        val preferences = App.prefs()
        saveVkFile = preferences.getBoolean("savevkfile", true)
        vkWithoutExt = preferences.getBoolean("vkwithoutext", true)
        downloadArtPhone = preferences.getBoolean("downloadartphone", true)
        bassPlayer.setFadeOnPause(preferences.getBoolean("fadeonpause", true))
        afterCallEnabled = preferences.getBoolean("aftercall", true)
        headsetPlugEnabled = preferences.getBoolean(HeadsetMiniService.headsetKey, true)
        headsetMiniEnabled = preferences.getBoolean(HeadsetMiniService.bluetoothKey, false)
        coverOnlyWifi = preferences.getBoolean("coverswifi", false)
        coverWithoutExt = preferences.getBoolean("coverswithoutext", true)
        val crossfade = preferences.getBoolean("crossfadeonchange", true)
        bassPlayer.setCrossfadeLength(if (crossfade) preferences.getInt("crossfadelength", 1400) else 0)
        powerSaving = preferences.getBoolean("powersaving", false)
        powerEffects = preferences.getBoolean("powereffects", true)
        powerTranslate = preferences.getBoolean("powertranslate", true)
        onVolumeZero = preferences.getBoolean("onvolumezero", true)
        equalizerEnabled = preferences.getBoolean("equalizer", true)
        bassPlayer.setGapless(preferences.getBoolean("gapless", true))
        bassPlayer.setEffects(equalizerEnabled, powerSaving, powerEffects)
        notifCreator = NotificationCreator()
        widgetUpdater = WidgetUpdater(preferences, this)
        shakeSensorHelper = ShakeSensorHelper(this) { switchTrack() }
        shakeSensorHelper.register()
        scrobbleReporter = Scrobbler(this, preferences)
    }

    /**
     * Steps back without loop rules; a next-type loop may still move into the previous list.
     */
    private fun previous() {
        switchTrack(false, true, false)
    }

    /**
     * Refreshes the player once per loaded track; the musicLoaded check makes repeated calls
     * no-ops.
     */
    private fun unload() {
        if (musicLoaded) {
            musicLoaded = false
            bassPlayer.refresh(isPlaying)
        }
    }

    /**
     * Reloads at the current position without crossfade, used after the gapless setting changes.
     */
    private fun reloadWithCurrentTime() {
        loadCurrentTrack(false, bassPlayer.position(), false)
    }

    private fun cancelDispose() {
        handler.removeCallbacks(disposeRunnable)
    }

    /**
     * Refreshes cover and notification for the current track, if the index is within the list.
     */
    private fun reloadCover() {
        val index = currentIndex
        if (playlist.size() > index) {
            reportAudioHasChanged(playlist.get(index))
        }
    }

    /**
     * On O and later it builds a new request for media music that accepts delayed gain and does
     * not pause when ducked, replacing audioFocusRequest. Earlier versions use the stream-based
     * call.
     */
    private fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusListener!!)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(false)
                    .setAudioAttributes(AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build())
                    .build()
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /**
     * Does nothing while tracks are present or a restore is running. A restore with tracks becomes
     * the playlist and posts PlaylistRestored; an empty one changes nothing. Success and error
     * both clear restoreObservable.
     */
    private fun restorePlaylist() {
        if (playlist.size() > 0) {
            return
        }
        if (restoreObservable != null) {
            return
        }
        val restore = playlist.state().restoreList()
        restoreObservable = restore.applySchedulers().cache()
        restoreObservable!!.subscribe({ state ->
            restoreObservable = null
            if (state.audios().size() != 0) {
                setPlaylist(state.audios(), state.index())
                postEvent("app.landaria.player.action.PlaylistRestored")
            }
        }, { throwable ->
            restoreObservable = null
            Errors.handler()(throwable)
        })
    }

    /**
     * Resumes 600 ms later, but only if still paused then.
     */
    private fun postResumeCheck() {
        handler.postDelayed({
            if (!isPlaying) {
                playPause(false)
            }
        }, 600L)
    }

    /**
     * Clears the resume mark whether or not resuming was allowed, so one interruption resumes at
     * most once.
     */
    private fun resumeAfterInterruption(): Boolean {
        val resume = shouldResume()
        pausedForResume = false
        if (resume) {
            postResumeCheck()
        }
        return resume
    }

    /**
     * Saves only while a track is loaded, so callers must save before unload clears musicLoaded.
     * playPause reads the value back when nothing is loaded.
     */
    private fun saveCurrentTime() {
        if (musicLoaded) {
            App.prefs().edit().putInt("Landaria.CurTime", bassPlayer.position()).apply()
        }
    }

    /**
     * Records the headset state at pause time for shouldResume.
     */
    private fun markPausedForResume() {
        pausedForResume = true
        headsetStateOnPause = headsetState
    }

    /**
     * Removing first means repeated pauses restart the 5-minute window instead of stacking timers.
     */
    private fun scheduleDispose() {
        handler.removeCallbacks(disposeRunnable)
        handler.postDelayed(disposeRunnable, disposeDelay.toLong())
    }

    /**
     * Waits for any playlist restore, so the widget shows restored tracks.
     */
    private fun updateWidgetOnly() {
        runAfterRestore(UpdateWidgetAction(this)::updateWidget)
    }

    /**
     * The order matters: prepareSettings must run before the reporter list below, which uses its
     * objects. The player listener is set before commands can arrive. HeadsetMiniService is
     * stopped here and restarted in onDestroy before Android O.
     */
    override fun onCreate() {
        super.onCreate()
        AppConfig.setServiceRunning(true)
        musicLoaded = false
        audioFocusListener = AudioFocusListener()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        prepareSettings()
        App.initPlayer(this)
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        bassPlayer.setListener(this)
        registerCommandReceiver()
        stopService(Intent(this, HeadsetMiniService::class.java))
        activityStateReporter = EventBusReporter()
        mediaSessionReporter = MediaSessionController(this)
        // Publishes the media session token to MediaBrowser clients.
        sessionToken = mediaSessionReporter.sessionToken
        val playbackReporters = ArrayList<PlaybackReporter>()
        playbackReporters.add(activityStateReporter)
        // The notification and widgets are wrapped together in WidgetBitmapReporter.
        val widgetReporters = Arrays.asList<PlaybackReporter>(notifCreator, widgetUpdater)
        playbackReporters.add(WidgetBitmapReporter(widgetReporters))
        playbackReporters.add(mediaSessionReporter)
        playbackReporters.add(scrobbleReporter)
        playbackReporters.addAll(App.plugins().stateReporters())
        playbackReporters.add(WakeLockStateReporter())
        commonStateReporter = CompositeReporter(playbackReporters)
        registerNewTracksObserver()
        EventBus.getDefault().register(this)
        Logger.debug("PlayingService onCreate")
        // Restores the saved list when MainActivity has not been created or the state names a
        // saved list.
        if (!MainActivity.isCreated() || playlist.state().savedListId() != null) {
            restorePlaylist()
        }
        if (App.prefs().getBoolean("notify_new_tracks", true)) {
            CheckMediaChangeWorker.schedule(App.instance)
        }
    }

    /**
     * Gives headset handling back to HeadsetMiniService before Android O. The position is saved
     * before unload, since saveCurrentTime needs musicLoaded. Pending handler callbacks are
     * dropped so delayed skips and dispose timers do not run on a destroyed service.
     */
    override fun onDestroy() {
        AppConfig.setServiceRunning(false)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && (headsetMiniEnabled || headsetPlugEnabled)) {
            startService(Intent(this, HeadsetMiniService::class.java))
        }
        super.onDestroy()
        unregisterNewTracksObserver()
        saveCurrentTime()
        handler.removeCallbacksAndMessages(null)
        shakeSensorHelper.unregister()
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .listen(callStateListener, PhoneStateListener.LISTEN_NONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = audioFocusRequest
            if (request != null) {
                audioManager.abandonAudioFocusRequest(request)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusListener)
        }
        unload()
        musicLoaded = false
        isPlaying = false
        commonStateReporter.onDestroy()
        unregisterReceiver(commandReceiver)
        bassPlayer.release()
        EventBus.getDefault().unregister(this)
        AbsWebViewController.destroyAll()
        Logger.debug("PlayingService onDestroy")
    }

    /**
     * Delivered on the main thread. The sleep action turns off the track sleep timer, cancels the
     * dialog's timer and stops playback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessage(event: ActionEvent) {
        when (event.action()) {
            "app.landaria.player.action.reload_image" -> reloadCover()
            "app.landaria.player.action.sleep" -> {
                resetSleepTracks(519815)
                if (SleepDialog.timer != null) {
                    SleepDialog.timer!!.cancel()
                    SleepDialog.timer = null
                }
                stopPlayback()
            }
            "io.stelio.player.action.service-should-notify-shuffle" ->
                commonStateReporter.onShuffleChanged(ShuffleState.isShuffle(currentState().queueState()))
        }
    }

    /**
     * Another component hands over a new list and start position; it goes through setPlaylist with
     * shuffle applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveServiceContent(messageSetServiceContent: ServiceContentMessage) {
        setPlaylist(messageSetServiceContent.audios, messageSetServiceContent.position)
    }

    /**
     * Media button intents go to the media session; other actions go to handleIntent with
     * goForeground true. START_NOT_STICKY keeps the system from recreating the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action != null) {
            Logger.debug("onStartCommand $action startId $startId flag4s $flags")
            if (action == Intent.ACTION_MEDIA_BUTTON) {
                MediaButtonReceiver.handleIntent(mediaSessionReporter.mediaSession, intent)
            } else {
                handleIntent(action, true, intent)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Saves the position when the task is swiped away. If the notification is shown, DummyActivity
     * is started.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        saveCurrentTime()
        Logger.debug("ON TASK REMOVED $notifVisible")
        if (notifVisible) {
            val intent = Intent(this, DummyActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * Nothing loaded: flips isPlaying and loads the current track at the saved position; with the
     * index past the end, nothing happens. Loaded: pauses or resumes the channel. Either way the
     * reporters learn the new state, and hideNotif matters only when pausing.
     */
    private fun playPause(hideNotif: Boolean) {
        val index = currentIndex
        if (!musicLoaded) {
            if (playlist.size() > index) {
                isPlaying = !isPlaying
                loadCurrentTrack(true, App.prefs().getInt("Landaria.CurTime", 0))
            }
        } else {
            val audio = playlist.getOrNull(index)
            if (isPlaying) {
                isPlaying = false
                // Pausing saves the position and starts the idle-dispose timer; resuming asks for
                // audio focus again and cancels the timer.
                bassPlayer.pause(true)
                saveCurrentTime()
                checkDispose()
            } else {
                isPlaying = true
                bassPlayer.resume(true)
                requestAudioFocus()
                cancelDispose()
            }
            commonStateReporter.onPlayStateChanged(isPlaying, audio, hideNotif && !isPlaying)
        }
    }

    /**
     * Wraps to the first track past the end.
     */
    fun nextIndexOrZero(): Int {
        return try {
            nextIndex()
        } catch (e: NextListGetter.NextListException) {
            0
        }
    }

    fun registerNewTracksObserver() {
        if (App.prefs().getBoolean("notify_new_tracks", true)) {
            contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                    mediaChangeContentObserver)
        }
    }

    /**
     * Clears gapless data, turns off the sleep count and saves the position before unload clears
     * musicLoaded. With MainActivity visible, the service stays and reports a stop. Otherwise it
     * leaves the foreground, removes the notification and stops itself.
     */
    fun stopPlayback() {
        pendingTrackPath = null
        nextListInfo = null
        resetSleepTracks(519815)
        saveCurrentTime()
        isPlaying = false
        if (MainActivity.isVisible()) {
            unload()
            commonStateReporter.onPlayStateChanged(false, null, true)
        } else {
            unload()
            stopServiceAndNotif()
        }
    }

    /**
     * In the foreground, stopForeground(true) removes the notification; otherwise the notification
     * with id 795 is cancelled directly.
     */
    fun stopServiceAndNotif() {
        if (foreground) {
            stopForeground(true)
            foreground = false
        } else {
            notifCreator.cancel()
        }
        setNotifVisible(false)
        stopSelf()
    }

    fun unregisterNewTracksObserver() {
        if (App.prefs().getBoolean("notify_new_tracks", true)) {
            contentResolver.unregisterContentObserver(mediaChangeContentObserver)
        }
    }

    /**
     * Counts the outgoing track only after more than 10 seconds of play. Example: 42 s adds 1 to
     * songs_played and 42 to songs_seconds_played. Callers run it before the channel is replaced.
     */
    fun updateSongStats() {
        if (bassPlayer.currentChannel() != null) {
            val channel = bassPlayer.currentChannel()!!
            val playedSeconds = channel.playedSeconds()
            if (playedSeconds > 10) {
                val songsPlayed = App.prefs().getLong("songs_played", 0L)
                val secondsPlayed = App.prefs().getLong("songs_seconds_played", 0L)
                App.prefs().edit().putLong("songs_played", songsPlayed + 1L)
                        .putLong("songs_seconds_played", secondsPlayed + playedSeconds).apply()
            }
        }
    }

    fun postEvent(message: String) {
        EventBus.getDefault().post(ActionEvent(message))
    }

    /**
     * Wraps in both directions, so it never throws.
     */
    private fun nextInfoCycled(forward: Boolean): NextListGetter.NextListInfo {
        return NextListGetter.NextListInfo(if (forward) nextIndexOrZero() else previousIndexOrLast())
    }

    /**
     * Throws at either end of the list instead of wrapping.
     */
    @Throws(NextListGetter.NextListException::class)
    private fun nextInfoStrict(forward: Boolean): NextListGetter.NextListInfo {
        return NextListGetter.NextListInfo(if (forward) nextIndex() else previousIndex())
    }

    /**
     * Pauses without unloading. check=true tells reporters playback stopped, so the notification
     * leaves the foreground, and also turns off the sleep count.
     */
    private fun stopPlaybackWithState(check: Boolean) {
        isPlaying = false
        bassPlayer.pause()
        commonStateReporter.onPlayStateChanged(false, currentAudioOrNull(), check)
        saveCurrentTime()
        if (check) {
            resetSleepTracks(519815)
        }
    }

    /**
     * Acts only when the combined power state has flipped. Example: wasSaving false, and both
     * powerEffects and powerSaving now true, disables effects.
     */
    private fun applyPowerEffects(wasSaving: Boolean) {
        val saving = powerEffects && powerSaving
        if (wasSaving == !saving) {
            if (saving) {
                bassPlayer.disableEffects()
            } else {
                bassPlayer.enableEffects()
            }
        }
    }

    /**
     * If a later track exists and playback is wanted, it shows the error and skips after 600 ms.
     * Otherwise it reports and pauses. Example: index 4 of 5 tracks pauses instead of skipping.
     */
    private fun showErrorAndSkip(error: String?) {
        if (playlist.size() - 1 > indexTrack && isPlaying) {
            Messages.show(error ?: getString(R.string.error_track))
            handler.postDelayed(nextSongAfterError, 600L)
        } else {
            commonStateReporter.onPlayingChanged(isPlaying)
            stopPlaybackWithState(false)
            Messages.show(error ?: getString(R.string.error_track))
        }
    }

    /**
     * With play set, the player is refreshed first. Pending effects follow 50 ms later, and the
     * buffered stream data goes to the reporters at once.
     */
    private fun updatePlaybackState(play: Boolean) {
        if (play) {
            bassPlayer.refresh()
        }
        handler.postDelayed(channelStateRunnable, 50L)
        commonStateReporter.onTrackBuffered(bassPlayer.isStream(), bassPlayer.duration(), bassPlayer.position(),
                bassPlayer.bitrate(), bassPlayer.sampleRate())
    }

    fun setNotifVisible(visible: Boolean) {
        Logger.debug("notif: setNotifVisibleVariable $visible")
        if (visible != notifVisible) {
            notifVisible = visible
        }
    }

    /**
     * Valid only when Loop.endRegime is NextList or NextStop, else IllegalStateException. Inside
     * the list it moves by index. At an end, NextListGetter picks the neighbouring list, with
     * stopAtEnd passed through.
     */
    @Throws(NextListGetter.NextListException::class)
    private fun nextInfoForEndRegime(stopAtEnd: Boolean, forward: Boolean): NextListGetter.NextListInfo {
        if (Loop.endRegime() != Loop.NextList && Loop.endRegime() != Loop.NextStop) {
            throw IllegalStateException("End regime must be NEXT! item lastSavedState = " + playlist.state())
        }
        return try {
            nextInfoStrict(forward)
        } catch (e: NextListGetter.NextListException) {
            NextListGetter(forward, stopAtEnd).nextListInfo()
        }
    }

    /**
     * States 0 and 2 restore the unshuffled order; 1 and 3 shuffle and save the positions. The
     * state is cloned before the new queue state is set on it. The sounding track stays current.
     */
    private fun changeQueueState(queueState: Int) {
        // Read before reordering so the same object can be found again afterwards.
        val current = currentAudioOrNull()
        val audios: AudioList<*> = when (queueState) {
            0 -> restoreShuffled()
            1 -> saveShuffled(shuffle())
            2 -> restoreShuffled()
            3 -> saveShuffled(shuffle())
            else -> throw IllegalStateException("unknown queue state $queueState")
        }
        // The new queue state is set on a clone whose cached audios, key and positions are
        // cleared.
        val state = audios.state().clone()
        state.setCachedAudios(null)
        state.setCachedKey(null)
        state.setCachedPositions(null)
        state.setQueueState(queueState)
        audios.setState(state)
        // Looks the current track up by identity in the new order and falls back to the old index
        // if it is absent. Example: a track at index 2 in order that lands at 0 after shuffling
        // makes indexTrack 0. applyShuffle is false so the list is not shuffled twice.
        setPlaylist(audios, audios.audios.indexOfFirst { it === current }.takeIf { it >= 0 } ?: indexTrack, false)
        // Ordered state 0 persists the state alone; other states persist it together with the
        // list.
        if (queueState == 0) {
            currentState().persist(true)
        } else {
            currentState().persist(playlist, queueState)
        }
        val bus = EventBus.getDefault()
        val event = ActionEvent("app.landaria.player.action.PlaylistChanged")
        // Marks state 1 as a fragment-only update for listeners.
        event.putExtra("isFragmentOnlyUpdate", queueState == 1)
        bus.post(event)
        commonStateReporter.onShuffleChanged(ShuffleState.isShuffle(currentState().queueState()))
    }

    /**
     * Writes the keys findLastTrackIndex reads on the next start. last_track_url is null for
     * tracks that are not LocalAudio.
     */
    private fun saveLastTrack(audio: AbsAudio, index: Int) {
        val editor = App.prefs().edit().putInt("index_track", index).putString("last_title", audio.title)
                .putString("last_album", audio.album).putString("last_genre", audio.genre)
                .putString("last_artist", audio.artist).putInt("last_track_total_time", audio.duration)
                .putInt("last_track_bitrate", audio.bitrate()).putInt("last_tracks_count", playlist.size())
        val localAudio = audio as? LocalAudio
        editor.putString("last_track_url", localAudio?.path())
        editor.apply()
    }

    /**
     * Every client gets the root "/", while onLoadChildren returns an empty list, so browsing
     * shows no items.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        return MediaBrowserServiceCompat.BrowserRoot("/", null)
    }

    /**
     * Reads the position before releasing the player, then reloads the track there without
     * crossfade.
     */
    fun reinitPlayer() {
        val position = bassPlayer.position()
        bassPlayer.release()
        App.initPlayer(this)
        loadCurrentTrack(false, position, false)
    }

    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(ArrayList())
    }

    /**
     * Plans the next track by the resolved loop and starts a gapless load of it. Reaching an end
     * with no successor clears nextListInfo and loads nothing. A channel already prepared is left
     * as it is.
     */
    override fun prepareGaplessChannel(channelG: ChannelG) {
        if (channelG.isGaplessPrepared()) {
            Logger.debug("gapless: skip prepareGaplessChannel")
            return
        }
        try {
            nextListInfo = nextInfoForLoop(resolveLoop(), true)
        } catch (e: NextListGetter.NextListException) {
            nextListInfo = null
            return
        }
        val nextLoadList: AudioList<*>
        val nextLoadIndex: Int
        val info = nextListInfo
        if (info is NextListGetter.NextListInfoWithAudios) {
            nextLoadIndex = info.index()
            nextLoadList = info.audios()
        } else {
            nextLoadIndex = info!!.index()
            nextLoadList = playlist
        }
        if (nextLoadList.size() > nextLoadIndex) {
            if (currentMusicRunnable != null) {
                currentMusicRunnable!!.cancel()
            }
            // If the executor still holds a queued task after the cancel, another load is waiting
            // and this preload gives way.
            if (Async.executor().queue.size > 0) {
                Logger.debug("chan: queue size is more than 0!!!... something already preparing...")
                return
            }
            // loadMusic cancels the runnable and clears the queue again before subscribing.
            loadMusic(nextLoadList.urlDataLoader(nextLoadIndex), 0, false, true)
        }
    }

    /**
     * Pushes a notification update once the cover is known. Without a bitmap, it tries to download
     * one at once.
     */
    private fun reportAudioHasChanged(audio: AbsAudio) {
        doAfterLoadCover(audio) { _, index, size, bitmap, path, colors ->
            commonStateReporter.onNotificationUpdate(audio, index, isPlaying, size, bitmap, path, colors)
            if (bitmap == null) {
                loadCoverIfNeeded(audio, index, true)
            }
        }
    }

    /**
     * Shows the mode title, plus ". " and the description when its id is non-zero.
     */
    private fun showLoopToast(loop: Loop) {
        val loopListData = LoopDialog.LOOP_LIST_DATAS[loop.ordinal]
        val builder = StringBuilder()
        builder.append(ResourceHelper.getString(loopListData.titleId()))
        if (loopListData.descriptionId() != 0) {
            builder.append(". ")
            builder.append(ResourceHelper.getString(loopListData.descriptionId()))
        }
        Messages.show(builder.toString())
    }

    /**
     * Info carrying its own list switches the playlist; otherwise only the index moves.
     */
    private fun handleNextListInfo(info: NextListGetter.NextListInfo) {
        if (info is NextListGetter.NextListInfoWithAudios) {
            loadNextListInfo(info)
        } else {
            indexTrack = info.index()
        }
    }

    /**
     * Counts the outgoing track, attaches handler, and plays with the track's cue bounds, or 0 and
     * 0 for tracks that are not cue tracks.
     */
    fun startGaplessChannel(channel: ChannelG, audio: AbsAudio?) {
        updateSongStats()
        channel.setHandler(handler)
        val start: Int
        val end: Int
        if (audio is LocalAudioCue) {
            start = audio.cueStart()
            end = audio.cueEnd()
        } else {
            start = 0
            end = 0
        }
        channel.play(0, bassPlayer.volume(), start, end, true, true)
    }

    /**
     * Hands the error to the main thread as msgError; ServiceHandler reads only the error string
     * and calls showErrorAndSkip.
     */
    fun sendError(error: String?, localAudio: AbsAudio) {
        val message = Message.obtain()
        message.what = msgError
        val bundle = Bundle()
        bundle.putString("error", error)
        bundle.putParcelable("track", localAudio)
        message.data = bundle
        handler.sendMessage(message)
    }

    /**
     * Checks in order: the sleep limit, then a preload still in flight, then the state of the
     * gapless channel. Any path that is not gapless ends in stop-and-next. Afterwards the idle
     * timer is updated.
     */
    override fun onTrackComplete() {
        if (checkSleepTracks()) {
            return
        }
        if (completeGapless()) {
            return
        }
        val channel = bassPlayer.currentChannel()
        if (channel != null && channel is ChannelG) {
            // A failed preload left an error: the index moves to the failed track, which is
            // announced, and the error then makes showErrorAndSkip skip past it when possible.
            if (pendingTrackPath != null) {
                unload()
                val audio = audioForInfo(nextListInfo)
                if (audio != null) {
                    handleNextListInfo(nextListInfo!!)
                    postGaplessTrackStarted(audio)
                    sendError(pendingTrackPath, audio)
                }
                pendingTrackPath = null
            } else if (channel.isGaplessPrepared()) {
                Logger.debug("gapless: MAYBE INIT SECOND GAPLESS CHAN indexTrack = $indexTrack")
                val info = nextListInfo
                val audio = audioForInfo(info)
                if (EqualityUtils.areEqual(channel.audio(), audio)) {
                    startGaplessChannel(channel, audio)
                    handleNextListInfo(info!!)
                    postGaplessTrackStarted(audio!!)
                } else {
                    postStopAndNext()
                }
            } else {
                postStopAndNext()
            }
            // Each ChannelG path consumes the planned target.
            nextListInfo = null
        } else {
            postStopAndNext()
        }
        checkDispose()
    }

    /**
     * Stores the buffered stream file, then refreshes the cover of the track at the current index.
     */
    override fun onSaveBuffering(localTempFilePath: File, newPath: String, urlData: AudioUrlData<*>) {
        DownloadingService.saveDownloadedFile(urlData.audio(), newPath, localTempFilePath, true) {
            loadCoverThenUpdate(urlData.audio(), currentIndex)
        }
    }

    override fun onMessage(message: String) {
        handler.post { Messages.show(message) }
    }

    /**
     * Acts only on a change. Going foreground here just sets the flag; NotificationCreator.show
     * calls startForeground. removeNotification false keeps the notification and notifVisible. A
     * NullPointerException from stopForeground is ignored.
     */
    fun setForegroundState(isForeground: Boolean, removeNotification: Boolean = true) {
        if (isForeground != foreground) {
            foreground = isForeground
            if (!isForeground) {
                try {
                    stopForeground(removeNotification)
                } catch (ignored: NullPointerException) {
                }
                if (removeNotification) {
                    setNotifVisible(false)
                }
            }
        }
    }

    /**
     * now loads immediately; otherwise the request is queued as msgLoadCover and runs on handler.
     */
    fun loadCoverIfNeeded(audio: AbsAudio, index: Int, now: Boolean) {
        if (PlaybackFragment.isCoverDownloadEnabled() && canDownloadCover(audio)) {
            if (now) {
                loadCoverThenUpdate(audio, index)
            } else {
                val message = Message.obtain()
                message.what = msgLoadCover
                message.obj = audio
                message.arg1 = index
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Updates and reloads options in service.
     *
     * @param key   Preference key
     * @param value Preference boolean value
     */
    fun applySettingChange(key: String?, value: Boolean) {
        // A null key is ignored.
        if (key == null) {
            return
        }
        when (key) {
            "downloadartphone" -> downloadArtPhone = value
            "savevkfile" -> saveVkFile = value
            "vkwithoutext" -> vkWithoutExt = value
            "scrobble" -> scrobbleReporter.setScrobbleEnabled(value)
            "crossfadeonchange" -> bassPlayer.setCrossfadeLength(
                    if (value) App.prefs().getInt("crossfadelength", 1400) else 0)
            "fadeonpause" -> bassPlayer.setFadeOnPause(value)
            "aftercall" -> afterCallEnabled = value
            "onlysmallnotif" -> notifCreator.setOnlySmall(value)
            HeadsetMiniService.headsetKey -> headsetPlugEnabled = value
            "translatelockscreen" -> mediaSessionReporter.lockscreenEnabled = value
            HeadsetMiniService.bluetoothKey -> headsetMiniEnabled = value
            "coverswifi" -> coverOnlyWifi = value
            "coverswithoutext" -> coverWithoutExt = value
            "powersaving" -> {
                // The old combined power state is taken before the change so applyPowerEffects can
                // tell whether it flipped.
                val wasSaving = powerEffects && powerSaving
                powerSaving = value
                bassPlayer.setEffects(equalizerEnabled, powerSaving, powerEffects)
                applyPowerEffects(wasSaving)
            }
            "powertranslate" -> powerTranslate = value
            "powereffects" -> {
                val wasSaving = powerEffects && powerSaving
                powerEffects = value
                bassPlayer.setEffects(equalizerEnabled, powerSaving, powerEffects)
                applyPowerEffects(wasSaving)
            }
            "equalizer" -> {
                equalizerEnabled = value
                bassPlayer.setEffects(equalizerEnabled, powerSaving, powerEffects)
                // Rebuilds the player so the equalizer change applies to a new channel at the same
                // position.
                reinitPlayer()
            }
            "onvolumezero" -> onVolumeZero = value
            "gapless" -> {
                bassPlayer.setGapless(value)
                // Reloads the track so the new gapless mode applies at once.
                reloadWithCurrentTime()
            }
            "oreo_notif" -> {
                // Rebuilds the visible notification from the current cover in the newly chosen
                // style.
                if (musicLoaded && notifVisible) {
                    val audio = currentAudioOrNull()
                    if (audio != null) {
                        doAfterLoadCover(audio) { absAudio, _, size, bitmap, _, colors ->
                            notifCreator.show(notifCreator.createNotification(bitmap, absAudio, size, colors))
                        }
                    }
                }
            }
            "notify_new_tracks" -> {
                if (value) {
                    contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                            mediaChangeContentObserver)
                    CheckMediaChangeWorker.schedule(this)
                } else {
                    contentResolver.unregisterContentObserver(mediaChangeContentObserver)
                    CheckMediaChangeWorker.cancel(this)
                }
            }
        }
    }

    /**
     * Detaches the observer from the old list before swapping. With shuffle on and a new list, it
     * shuffles around position. With shuffle_save set and shuffle_once_pos 1, it sets the index
     * and lets changeQueueState finish, which comes back here without shuffling. The index is
     * clamped to the last item: size 4 and position 7 give 3.
     */
    private fun setPlaylist(audios: AudioList<*>, position: Int, applyShuffle: Boolean = true) {
        val previous: Observable = playlist
        previous.deleteObserver(playlistObserver)
        val size = audios.size()
        playlist = audios
        if (applyShuffle) {
            if (isShuffle() && audios !== previous) {
                playlist = saveShuffled(shuffle(keep = position))
            } else if (App.prefs().getBoolean("shuffle_save", false) && App.prefs().getInt("shuffle_once_pos", 1) == 1) {
                indexTrack = if (size != 0 && position >= size) size - 1 else position
                changeQueueState(nextQueueState(currentState().queueState()))
                return
            }
        }
        // The media session gets the final list, after any shuffle.
        mediaSessionReporter.loadQueue(playlist)
        indexTrack = if (size != 0 && position >= size) size - 1 else position
        playlist.addObserver(playlistObserver)
        resolveLoop()
    }

    /**
     * On the main thread: announces the new track, reports buffered data without refreshing the
     * player, and marks it loaded.
     */
    private fun postGaplessTrackStarted(audio: AbsAudio) {
        handler.post {
            notifyTrackChanged(audio, true)
            updatePlaybackState(false)
            musicLoaded = true
        }
    }

    /**
     * No stops at the ends, List wraps, Track repeats the same index, and the next-type modes
     * defer to nextInfoForEndRegime. Example: List at index 2 of 3 gives 0.
     */
    @Throws(NextListGetter.NextListException::class)
    private fun nextInfoForLoop(loop: Loop, forward: Boolean): NextListGetter.NextListInfo {
        return when (loop) {
            Loop.No -> NextListGetter.NextListInfo(if (forward) nextIndex() else previousIndex())
            Loop.List -> NextListGetter.NextListInfo(if (forward) nextIndexOrZero() else previousIndexOrLast())
            Loop.Track -> NextListGetter.NextListInfo(indexTrack)
            Loop.NextStop -> nextInfoForEndRegime(true, forward)
            Loop.NextList -> nextInfoForEndRegime(false, forward)
        }
    }

    /**
     * Downloads on the IO scheduler. If the track changed meanwhile, it tries the new current
     * track's cover, but only while loaded; otherwise it posts reload_image, which calls
     * reloadCover.
     */
    private fun loadCoverThenUpdate(audio: AbsAudio, index: Int) {
        Async.io(AudioLoadTask(audio)).subscribe({ _ ->
            val current = currentIndex
            // Nothing is refreshed while the notification is hidden.
            if (notifVisible && playlist.size() > current) {
                if (index != current) {
                    if (musicLoaded) {
                        loadCoverIfNeeded(playlist.get(current), current, true)
                    }
                } else {
                    EventBus.getDefault().post(ActionEvent("app.landaria.player.action.reload_image"))
                }
            }
        }, { throwable -> Errors.handler()(throwable) })
    }

    /**
     * Saves the track as last played and fixes index and size at call time, so the callback
     * reports these even if the playlist changes later.
     */
    fun doAfterLoadCover(audio: AbsAudio,
                                 callback: (AbsAudio, Int, Int, Bitmap?, String?, ColorPair?) -> Unit) {
        val index = currentIndex
        saveLastTrack(audio, index)
        val size = playlist.size()
        val onDataSource = { dataSource: DataSource<CloseableReference<CloseableImage>> ->
            if (imageDataSource != null) {
                if (!imageDataSource!!.isClosed) {
                    imageDataSource!!.close()
                }
            }
            imageDataSource = dataSource
        }
        var loadedBitmap: Bitmap? = null
        audio.loadCover().subscribe { cover ->
            onDataSource(cover.dataSource())
            loadedBitmap = cover.bitmap()
            // The widget's bitmap came from the request just closed, which may free it, so it takes this one.
            widgetUpdater.update(audio, 0, 0, AbstractWidget.prepareBitmap(loadedBitmap))
            callback(audio, index, size, loadedBitmap, cover.path(), colorsFor(loadedBitmap))
        }
    }

    /**
     * Runs block at once when no restore is pending; otherwise both subscription callbacks are
     * built around block.
     */
    private fun runAfterRestore(block: () -> Unit) {
        val observable = restoreObservable
        if (observable == null) {
            block()
        } else {
            observable.subscribe(ActionOnStateConsumer(block), ActionOnErrorConsumer(block))
        }
    }

    /**
     * Runs onWasFine at once when tracks are present and no restore is pending. Otherwise it may
     * go foreground first through OnNotifActionRunner, which records that in wentForeground, then
     * waits for the restore. If the restored list covers the current index, onWasRestored runs if
     * given, else onWasFine. If not, on O and later it leaves a foreground it entered while the
     * list is still empty.
     */
    fun onNotifAction(onWasFine: () -> Unit, goForeground: Boolean,
                      onWasRestored: ((RestoredState) -> Unit)? = null) {
        if (playlist.size() != 0 && restoreObservable == null) {
            onWasFine()
        } else {
            val wentForeground = Ref.BooleanRef()
            val stopForegroundIfNoAudios = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foreground && playlist.size() == 0 && wentForeground.element) {
                    stopForeground(true)
                    foreground = false
                }
            }
            val afterForeground = {
                if (restoreObservable == null) {
                    stopForegroundIfNoAudios()
                } else {
                    restoreObservable?.subscribe({ state ->
                        if (state.audios().size() > currentIndex) {
                            if (onWasRestored == null) {
                                onWasFine()
                            } else {
                                onWasRestored(state)
                            }
                        } else {
                            stopForegroundIfNoAudios()
                        }
                    }, { _ -> stopForegroundIfNoAudios() })
                }
            }
            if (goForeground) {
                OnNotifActionRunner(this, wentForeground, onWasFine).runAction { afterForeground() }
            } else {
                afterForeground()
            }
        }
    }

    fun handleIntent(action: String, goForeground: Boolean, intent: Intent?) {
        // Any command but Play while playing cancels a pending skip-after-error, so a user action is
        // not followed by an unexpected track change.
        if (action != "app.landaria.player.action.Instantly.Play" || !isPlaying) handler.removeCallbacks(nextSongAfterError)
        // Instantly.Play resumes only if paused and then updates the idle timer.
        when (action) {
            "app.landaria.player.action.Instantly.Play" -> {
                if (!isPlaying) {
                    playPause(false)
                }
                checkDispose()
            }
            "app.landaria.player.action.shuffle" -> {
                // The shuffle_toggle extra defaults to toggling; false reapplies the current
                // state. shuffle_save stores whether the result is shuffled.
                postEvent("app.landaria.player.action.evaluate_is_top_fragment_current")
                intent!!
                val queueState = if (intent.getBooleanExtra("shuffle_toggle", true)) {
                    nextQueueState(currentState().queueState())
                } else {
                    currentState().queueState()
                }
                App.prefs().edit().putBoolean("shuffle_save", ShuffleState.isShuffle(queueState)).apply()
                changeQueueState(queueState)
            }
            "app.landaria.player.action.load" -> {
                intent!!
                // An index_track of -1 or below keeps the current index.
                val index = intent.getIntExtra("index_track", -1)
                if (index >= 0) {
                    indexTrack = index
                }
                loadCurrentTrack(intent.getBooleanExtra("Landaria.NotifyChanges", true),
                        intent.getIntExtra("Landaria.CurTime", 0))
                checkDispose()
            }
            "app.landaria.player.action.loop" -> handleLoopIntent(intent)
            "app.landaria.player.action.next" -> {
                // The play extra defaults to true, so skipping from the notification also starts
                // playback.
                onNotifAction({
                    if (intent != null && intent.getBooleanExtra("play", true)) {
                        isPlaying = true
                    }
                    switchTrack()
                }, goForeground)
                checkDispose()
            }
            "app.landaria.player.action.play" -> {
                onNotifAction({
                    playPause(intent!!.getBooleanExtra("hide_notif", false))
                }, goForeground, { state ->
                    isPlaying = true
                    // A restored state decides whether to resume from the saved time or from 0.
                    loadCurrentTrack(true, if (state.restoreTime()) App.prefs().getInt("Landaria.CurTime", 0) else 0)
                })
            }
            "app.landaria.player.action.previous" -> {
                onNotifAction({
                    if (intent != null && intent.getBooleanExtra("play", true)) {
                        isPlaying = true
                    }
                    previous()
                }, goForeground)
                checkDispose()
            }
            "app.landaria.player.action.SettingsChanged" -> {
                intent!!
                val key = intent.getStringExtra("Landaria.Key")
                // A boolean value goes to applySettingChange; other keys are handled here.
                // crossfadelength still respects crossfadeonchange.
                if (intent.hasExtra("Landaria.SettingsValue")) {
                    applySettingChange(key, intent.getBooleanExtra("Landaria.SettingsValue", false))
                } else {
                    when (key) {
                        "sensor_value" -> shakeSensorHelper.updateSensitivity()
                        "crossfadelength" -> bassPlayer.setCrossfadeLength(
                                if (App.prefs().getBoolean("crossfadeonchange", true))
                                    intent.getIntExtra("Landaria.SettingsValueint", 0) else 0)
                    }
                }
            }
            "app.landaria.player.action.widget_pref_change" -> {
                intent!!
                val widgetName = intent.getStringExtra("wname")
                widgetUpdater.onWidgetPrefChanged(widgetName!!)
                updateWidgetOnly()
            }
            "app.landaria.player.action.reload_track" -> {
                // A curTime of 0, or a missing extra, reloads at the current player position.
                val curTime = intent?.getIntExtra("Landaria.CurTime", 0) ?: 0
                loadCurrentTrack(false, if (curTime == 0) bassPlayer.position() else curTime, false)
            }
            "app.landaria.player.action.Instantly.Pause" -> {
                if (isPlaying) {
                    stopPlaybackWithState(false)
                }
            }
            "app.landaria.player.action.UPDATE_PLAYBACK_STATE" -> mediaSessionReporter.updatePlaybackState()
            "app.landaria.player.action.close" -> stopPlayback()
            "app.landaria.player.action.Notif_prefChanged" -> {
                // Rereads the style preferences, then redraws the current notification.
                notifCreator.reload()
                reloadCover()
            }
        }
    }

    /**
     * A loop_extra_enum of -1 cycles to the next mode. The toast describes the mode in effect
     * after applyLoop.
     */
    private fun handleLoopIntent(intent: Intent?) {
        intent!!
        val loopOrdinal = intent.getIntExtra("loop_extra_enum", -1)
        val displayToast = intent.getBooleanExtra("app.landaria.player.extra.display_loop_toast", false)
        if (loopOrdinal == -1) {
            applyLoop(commonStateReporter, loop.next())
        } else {
            applyLoop(commonStateReporter, Loop.fromOrdinal(loopOrdinal))
        }
        if (displayToast) {
            showLoopToast(loop)
        }
    }

    /**
     * Does nothing when the index is out of range. Reporters hear of the new track before its
     * channel loads.
     */
    private fun loadCurrentTrack(notify: Boolean, curTime: Int, mayCrossfade: Boolean = true) {
        if (playlist.size() > indexTrack && indexTrack >= 0) {
            notifyTrackChanged(playlist.get(indexTrack), notify)
            loadMusic(playlist.urlDataLoader(indexTrack), curTime, mayCrossfade, false)
        }
    }

    /**
     * Cancels the running load, disposes the previous loader subscription and clears waiting
     * executor tasks, so the newest request wins. A URL error from a normal load is reported and
     * skipped at once.
     */
    private fun loadMusic(loader: UrlDataLoader<AudioUrlData<*>>, curTime: Int, mayCrossfade: Boolean, forGapless: Boolean) {
        currentMusicRunnable?.cancel()
        currentMusicRunnable = null
        loadDisposable?.dispose()
        Async.executor().queue.clear()
        loadDisposable = loader.subscribe({ urlData ->
            startMusicRunnable(LoadMusicData(urlData, curTime, mayCrossfade, forGapless))
        }, {
            Logger.debug("subscriptionMusic error $it")
            // As in CurrentMusicRunnable, a gapless load's error waits until the current track completes.
            if (forGapless) {
                pendingTrackPath = it.message
            } else {
                musicLoaded = false
                showErrorAndSkip(it.message)
            }
        })
    }

    /**
     * Counts the outgoing track before its channel is replaced, and clears the queue so this
     * runnable runs next.
     */
    private fun startMusicRunnable(data: LoadMusicData) {
        updateSongStats()
        Async.executor().queue.clear()
        currentMusicRunnable = CurrentMusicRunnable(data)
        Async.executor().execute(currentMusicRunnable)
    }

    /**
     * Makes the notification visible while playing and requests focus when it is shown. The cover
     * refresh waits 100 ms and replaces any pending one, so rapid skips refresh only the last
     * track.
     */
    private fun notifyTrackChanged(audio: AbsAudio, notify: Boolean) {
        setNotifVisible(notifVisible || isPlaying)
        commonStateReporter.onTrackChanged(audio, currentIndex, playlist.size(), isPlaying, notifVisible, notify)
        val task = audioTask
        if (task != null) {
            handler.removeCallbacks(task)
        }
        if (notifVisible) {
            requestAudioFocus()
        }
        audioTask = AudioTask(audio)
        handler.postDelayed(audioTask, 100L)
    }

    /**
     * Three modes: byLoop follows the loop mode after a track ends; allowNextList with a next-type
     * loop may move into another list; otherwise it wraps in the list. byLoop together with
     * allowNextList throws.
     */
    private fun switchTrack(byLoop: Boolean = false, allowNextList: Boolean = true, forward: Boolean = true) {
        if (byLoop && allowNextList) {
            throw IllegalArgumentException()
        }
        try {
            val currentLoop = resolveLoop()
            handleNextListInfo(if (byLoop) nextInfoForLoop(currentLoop, forward)
            else if (allowNextList && currentLoop.isNextType()) nextInfoForLoop(Loop.NextList, forward)
            else nextInfoCycled(forward))
            loadCurrentTrack(true, 0)
        } catch (e: NextListGetter.NextListException) {
            // At the end of the list after a natural forward end with more than one track, it
            // pauses and retries as a manual skip. Example: Loop.No, index 2 of 3, loads track 0
            // paused. Other failures unload and stop.
            if (e.reason() == NextListGetter.NextListException.Reason.StoppedException && byLoop && forward
                    && playlist.size() > 1) {
                isPlaying = false
                switchTrack(false, true, true)
            } else {
                unload()
                updatePlaybackState(false)
                stopPlaybackWithState(false)
            }
        }
    }

    /**
     * Resolves the planned track from the info's own list or from playlist, or returns null when
     * the index is out of range or the info is null.
     */
    private fun audioForInfo(info: NextListGetter.NextListInfo?): AbsAudio? {
        if (info == null) {
            return null
        }
        if (info is NextListGetter.NextListInfoWithAudios) {
            if (info.audios().size() > info.index()) {
                return info.audios().get(info.index())
            }
        } else if (playlist.size() > info.index()) {
            return playlist.get(info.index())
        }
        return null
    }

    private fun loadNextListInfo(info: NextListGetter.NextListInfoWithAudios) {
        applyNextList(info.audios(), info.index(), info.state(), false)
    }

    /**
     * Persists the incoming state, marks it auto-opened, installs the list with shuffle applied,
     * and announces the change.
     */
    private fun applyNextList(audios: AudioList<*>, index: Int, state: AbsState<*>, unused: Boolean) {
        postEvent("app.landaria.player.action.evaluate_is_top_fragment_current")
        state.persist(false)
        state.setAutoOpened(true)
        setPlaylist(audios, index)
        postEvent("app.landaria.player.action.PlaylistChanged")
    }

    /**
     * EventBus payload read by onReceiveServiceContent.
     */
    class ServiceContentMessage(val audios: AudioList<*>, val position: Int)

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service alive; messages
     * arriving after collection are dropped.
     */
    private class ServiceHandler(service: PlayingService) : Handler() {
        private val serviceWeakReference = WeakReference(service)

        override fun handleMessage(msg: Message) {
            val service = serviceWeakReference.get() ?: return
            if (msg.what == msgUpdate) {
                service.updatePlaybackState(isPlaying)
            } else if (msg.what == msgError) {
                service.showErrorAndSkip(msg.data.getString("error"))
            } else if (msg.what == msgOom) {
                service.showMemoryError()
            } else if (msg.what == msgLoadCover) {
                service.loadCoverThenUpdate(msg.obj as AbsAudio, msg.arg1)
            }
        }
    }

    /**
     * Posted by notifyTrackChanged with a 100 ms delay.
     */
    inner class AudioTask(private val audio: AbsAudio) : Runnable {
        override fun run() {
            reportAudioHasChanged(audio)
        }
    }

    /**
     * curTime is the start offset inside the track; cue tracks add their cue start to it.
     */
    class LoadMusicData(val urlData: AudioUrlData<*>, val curTime: Int,
                        val mayCrossfade: Boolean, val forGapless: Boolean)

    /**
     * Runs on the Async executor. isCancelled is checked after the slow channel creation;
     * gaplessRequested is set by completeGapless.
     */
    inner class CurrentMusicRunnable(val loadMusicData: LoadMusicData) : Runnable {
        @Volatile
        var isCancelled = false
            private set

        @Volatile
        private var gaplessRequested = false

        /**
         * First asks the URL data whether to retry, which reloads the track. For a remote VkAudio
         * with error code 2 while online, source 1 switches to source -1 and reloads once. If a
         * URL error is flagged, that flag is reset and the audio's own error text is used. Gapless
         * errors wait in pendingTrackPath; others are delivered now.
         */
        private fun handleError(e: BassPlayer.BassException) {
            if (loadMusicData.urlData.retryOnError(e)) {
                handler.post { loadCurrentTrack(true, 0, true) }
            } else {
                val vkUnavailable = Connectivity.isOnline() && e.code() == 2 && loadMusicData.urlData.isRemote()
                        && loadMusicData.urlData.audio() is VkAudio
                if (vkUnavailable) {
                    if ((loadMusicData.urlData.audio() as VkAudio).urlSource() == 1) {
                        Logger.debug("audio url: Can't get url for the audio, trying other source, -1 (service)")
                        (loadMusicData.urlData.audio() as VkAudio).setUrlSource(-1)
                        handler.post { loadCurrentTrack(true, 0, true) }
                        return
                    }
                }
                val message: String?
                if (vkUnavailable && (loadMusicData.urlData.audio() as VkAudio).hasUrlError()) {
                    (loadMusicData.urlData.audio() as VkAudio).resetUrlError()
                    Logger.debug("audio url: Can't get url for the audio -1 (service)")
                    message = loadMusicData.urlData.audio().errorText()
                } else {
                    message = e.message ?: ResourceHelper.getString(R.string.error_track)
                }
                if (loadMusicData.forGapless) {
                    pendingTrackPath = message
                } else {
                    deliverError(message, loadMusicData.urlData.audio())
                }
            }
        }

        private fun postMemoryError() {
            handler.sendEmptyMessage(msgOom)
        }

        fun cancel() {
            isCancelled = true
        }

        override fun run() {
            // Without storage, it reports a memory error and creates no channel.
            if (!FileUtils.isStorageAvailable()) {
                postMemoryError()
                return
            }
            try {
                val start = loadMusicData.urlData.audio().cueStart()
                val end = loadMusicData.urlData.audio().cueEnd()
                val channel: Channel
                if (loadMusicData.urlData.isRemote()) {
                    channel = bassPlayer.createChannel(loadMusicData.urlData, loadMusicData.urlData.url(),
                            isPlaying && loadMusicData.mayCrossfade, vkWithoutExt, loadMusicData.forGapless)
                } else {
                    channel = bassPlayer.createChannel(loadMusicData.urlData,
                            isPlaying && loadMusicData.mayCrossfade, loadMusicData.forGapless)
                    // Local tracks seek to curTime plus the cue start. Example: curTime 5 and cue
                    // start 60 seek to 65.
                    channel.seek(loadMusicData.curTime + start)
                }
                // A load cancelled during creation releases its channel and changes nothing.
                if (isCancelled) {
                    channel.release()
                } else if (loadMusicData.forGapless) {
                    val current = bassPlayer.currentChannel()
                    if (current != null && current is ChannelG) {
                        channel.preload()
                        if (gaplessRequested) {
                            if (checkSleepTracks()) {
                                // Released on the main handler.
                                channel.releaseOn(App.mainHandler())
                                return
                            }
                            if (channel.sampleRate() == current.sampleRate()) {
                                val index = currentIndex
                                if (playlist.size() > index
                                        && EqualityUtils.areEqual(playlist.get(index), loadMusicData.urlData.audio())) {
                                    current.setNextChannel(channel, loadMusicData.urlData.audio())
                                    startGaplessChannel(current, loadMusicData.urlData.audio())
                                    updatePlaybackState(isPlaying)
                                } else {
                                    channel.release()
                                    postReloadCurrent()
                                }
                            } else {
                                channel.release()
                                postReloadCurrent()
                            }
                        } else if (channel.sampleRate() == current.sampleRate()) {
                            current.setNextChannel(channel, loadMusicData.urlData.audio())
                        } else {
                            channel.release()
                        }
                    } else {
                        channel.release()
                    }
                } else {
                    // Crossfades only while playing with crossfade allowed. msgUpdate then reports
                    // the buffered data on the main thread.
                    bassPlayer.setChannel(channel)
                    channel.play(if (isPlaying && loadMusicData.mayCrossfade) bassPlayer.crossfadeTime() else 0,
                            bassPlayer.volume(), start, end, bassPlayer.isFadeIn(), false)
                    musicLoaded = true
                    handler.sendEmptyMessage(msgUpdate)
                }
            } catch (e: BassPlayer.BassException) {
                ErrorReporter.report(e)
                // Errors from a cancelled load are reported but not acted on.
                if (!isCancelled) {
                    handleError(e)
                }
            }
            // Clears the field only if no newer load replaced it, under the lock completeGapless
            // uses.
            synchronized(this@PlayingService) {
                if (currentMusicRunnable === this) {
                    currentMusicRunnable = null
                }
            }
        }

        fun markGaplessRequested() {
            gaplessRequested = true
        }

        /**
         * Thread.interrupted also clears the interrupt flag; an interrupted worker delivers
         * nothing.
         */
        private fun deliverError(message: String?, audio: AbsAudio) {
            if (!Thread.interrupted()) {
                musicLoaded = false
                sendError(message, audio)
            }
        }
    }

    private inner class CallStateListener : PhoneStateListener() {
        /**
         * Ringing or off-hook pauses a loaded, playing track and marks it for resume. Idle resumes
         * it when aftercall is on.
         */
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            if (TelephonyManager.CALL_STATE_RINGING != state && TelephonyManager.CALL_STATE_OFFHOOK != state) {
                if (state == TelephonyManager.CALL_STATE_IDLE && afterCallEnabled) {
                    resumeAfterInterruption()
                }
            } else if (isPlaying && musicLoaded) {
                markPausedForResume()
                stopPlaybackWithState(false)
            }
        }
    }

    private inner class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
        /**
         * Ducking lowers volume if shortfocus is set. A loss sets audioFocusLost and, with
         * longfocus in the foreground, pauses. A gain resumes a marked pause and clears the flag.
         */
        override fun onAudioFocusChange(focusChange: Int) {
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                        resumeAfterInterruption()
                        audioFocusLost = false
                    }
                } else {
                    audioFocusLost = true
                    if (foreground && App.prefs().getBoolean("longfocus", true)) {
                        // Checked before the pause below clears isPlaying. The mark is applied 800
                        // ms later.
                        if (isPlaying && musicLoaded && Connectivity.isInCall(App.instance) && afterCallEnabled) {
                            handler.postDelayed({ markPausedForResume() }, 800L)
                        }
                        stopPlaybackWithState(false)
                    }
                }
            } else if (foreground && isPlaying && musicLoaded && App.prefs().getBoolean("shortfocus", true)) {
                bassPlayer.duck()
            }
        }
    }

    /**
     * Turns reporter events into the player notification. Fields numbered 0 to 3 style the title,
     * artist, additional text and count views of the custom layouts. Their line values are line
     * types passed to NotifPrefActivity.lineText.
     */
    inner class NotificationCreator : CompositeReporter.EmptyReporter() {
        private var italic3 = false
        private var bold3 = false
        private var channel: NotificationChannel? = null
        private var background = 0
        private var icons = 0
        private var artColor = 0
        private var onlySmall = false
        private var font1 = 0
        private var size1 = 0
        private var color1 = 0
        private var line1 = 0
        private var italic1 = false
        private var bold1 = false
        private var font0 = 0
        private var size0 = 0
        private var color0 = 0
        private var line0 = 0
        private var italic0 = false
        private var bold0 = false
        private var font2 = 0
        private var size2 = 0
        private var color2 = 0
        private var line2 = 0
        private var italic2 = false
        private var bold2 = false
        private var font3 = 0
        private var size3 = 0
        private var color3 = 0
        private var line3 = 0
        private val notificationManager: NotificationManager

        init {
            reload()
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        /**
         * On O and later, the notification is made through a channel-bound builder before its
         * fields are filled. It stays ongoing while playing, below Lollipop, or when idle. Request
         * codes 967, 1935 and 202 match those in createOreoNotification.
         */
        private fun buildNormalNotification(oreo: Boolean, bitmap: Bitmap?, audio: AbsAudio, count: Int,
                                            colors: ColorPair?, idle: Boolean): Notification {
            val notification: Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                notification = Notification.Builder(this@PlayingService, notificationChannel().id).notification
            } else {
                notification = Notification()
            }
            notification.contentView = if (oreo) buildOreoViews(true, bitmap, audio, count, colors, idle)
            else buildViews(true, bitmap, audio, count, idle)
            notification.icon = if (isPlaying) R.drawable.status_icon_play else R.drawable.status_icon_pause
            if (isPlaying || legacyApi || idle) {
                notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
            }
            notification.contentIntent = PendingIntent.getActivity(this@PlayingService, 967,
                    Intent(this@PlayingService, MainActivity::class.java), 0)
            notification.deleteIntent = PendingIntent.getBroadcast(this@PlayingService, 1935,
                    Intent(this@PlayingService, CommonReceiver::class.java)
                            .setAction("app.landaria.player.action.notif_closed"), 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                @Suppress("DEPRECATION")
                notification.priority = Notification.PRIORITY_MAX
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification.visibility = Notification.VISIBILITY_PUBLIC
            }
            return notification
        }

        /**
         * Defaults depend on whether the theme is light. Size values are added to a base in
         * buildViews: the default 3 gives a 17 sp collapsed title and an 18 sp expanded one.
         */
        fun reload() {
            val theme = NotifTheme.current()
            background = App.prefs().getInt("wnotif_background", theme.background())
            val preferences = App.prefs()
            icons = preferences.getInt("wnotif_icons", if (theme.isLight()) -11513776 else -1)
            onlySmall = App.prefs().getBoolean("onlysmallnotif", false)
            artColor = App.prefs().getInt("wnotif_art_color", if (theme.isLight()) -11513776 else -1)
            color0 = App.prefs().getInt("wnotiof_text_color0", if (theme.isLight()) -13882324 else -1710619)
            font0 = App.prefs().getInt("wnotif_text_font0", 0)
            bold0 = App.prefs().getBoolean("wnotif_text_bold0", false)
            italic0 = App.prefs().getBoolean("wnotif_text_italic0", false)
            size0 = App.prefs().getInt("wnotif_text_size0", 3)
            line0 = App.prefs().getInt("wnotif_text_line0", 1)
            color1 = App.prefs().getInt("wnotiof_text_color1", if (theme.isLight()) -11513776 else -5921371)
            font1 = App.prefs().getInt("wnotif_text_font1", 0)
            bold1 = App.prefs().getBoolean("wnotif_text_bold1", false)
            italic1 = App.prefs().getBoolean("wnotif_text_italic1", false)
            size1 = App.prefs().getInt("wnotif_text_size1", 3)
            line1 = App.prefs().getInt("wnotif_text_line1", 2)
            color2 = App.prefs().getInt("wnotiof_text_color2", if (theme.isLight()) -11513776 else -5921371)
            font2 = App.prefs().getInt("wnotif_text_font2", 0)
            bold2 = App.prefs().getBoolean("wnotif_text_bold2", false)
            italic2 = App.prefs().getBoolean("wnotif_text_italic2", false)
            size2 = App.prefs().getInt("wnotif_text_size2", 3)
            line2 = App.prefs().getInt("wnotif_text_line2", 5)
            color3 = App.prefs().getInt("wnotiof_text_color3", if (!theme.isLight()) -5921371 else -11513776)
            font3 = App.prefs().getInt("wnotif_text_font3", 0)
            bold3 = App.prefs().getBoolean("wnotif_text_bold3", false)
            italic3 = App.prefs().getBoolean("wnotif_text_italic3", true)
            size3 = App.prefs().getInt("wnotif_text_size3", 3)
            line3 = App.prefs().getInt("wnotif_text_line3", 11)
        }

        fun setOnlySmall(onlySmall: Boolean) {
            this.onlySmall = onlySmall
        }

        /**
         * Null colors use a fixed pair. The expanded layout adds "position/count": index 4 of 20
         * shows "5/20". Without a cover, the fallback image is tinted with the text color and the
         * gradient is hidden. A close button appears only below Lollipop or when idle.
         */
        private fun buildOreoViews(collapsed: Boolean, bitmap: Bitmap?, audio: AbsAudio, count: Int,
                                   colors: ColorPair?, idle: Boolean): RemoteViews {
            val noCover = bitmap == null || bitmap.isRecycled
            val textColor: Int
            val backgroundColor: Int
            if (colors == null) {
                textColor = -14013884
                backgroundColor = -1
            } else {
                backgroundColor = colors.backgroundColor()
                textColor = colors.textColor()
            }
            val views: RemoteViews
            if (collapsed) {
                views = RemoteViews(packageName, R.layout.notif_oreo)
            } else {
                views = RemoteViews(packageName, R.layout.notif_expanded_oreo)
                views.setCharSequence(R.id.notifAdditionalText, "setText",
                        (indexTrack + 1).toString() + "/" + count)
                views.setTextColor(R.id.notifAdditionalText, ColorUtils.setAlphaComponent(textColor, 200))
            }
            views.setCharSequence(R.id.notifTitle, "setText", audio.title)
            views.setCharSequence(R.id.notifArtist, "setText", audio.subtitle())
            if (noCover) {
                views.setImageViewResource(R.id.notifAlbum, R.drawable.notif_fallback_cover)
                views.setInt(R.id.notifAlbum, "setColorFilter", textColor)
                views.setViewVisibility(R.id.notifOreoGradient, View.GONE)
            } else {
                views.setImageViewBitmap(R.id.notifAlbum, bitmap)
                views.setInt(R.id.notifAlbum, "setColorFilter", 0)
                views.setInt(R.id.notifOreoGradient, "setColorFilter", backgroundColor)
                views.setViewVisibility(R.id.notifOreoGradient, View.VISIBLE)
            }
            views.setTextColor(R.id.notifArtist, ColorUtils.setAlphaComponent(textColor, 230))
            views.setTextColor(R.id.notifTitle, textColor)
            views.setInt(R.id.notifPlay, "setColorFilter", textColor)
            views.setInt(R.id.notifPrevious, "setColorFilter", textColor)
            views.setInt(R.id.notifNext, "setColorFilter", textColor)
            views.setImageViewResource(R.id.notifPlay,
                    if (isPlaying) R.drawable.dr_notif_oreo_pause_white else R.drawable.dr_notif_oreo_play_white)
            setPendingIntents(views, ComponentName(this@PlayingService, PlayingService::class.java))
            if (!legacyApi && !idle) {
                views.setViewVisibility(R.id.notifClose, View.GONE)
            } else {
                views.setInt(R.id.notifClose, "setColorFilter", textColor)
                views.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getBroadcast(this@PlayingService, 202,
                        Intent("app.landaria.player.action.close"), 0))
                views.setViewVisibility(R.id.notifClose, View.VISIBLE)
            }
            return views
        }

        /**
         * Uses id 795, the id show posts and startForeground uses.
         */
        fun cancel() {
            notificationManager.cancel(795)
        }

        override fun onPlayStateChanged(playing: Boolean, audio: AbsAudio?, stopped: Boolean) {
            // Rebuilds only when playing or already visible, so pausing with a hidden notification
            // does not reveal it. A stop or a missing audio leaves the foreground.
            if (!stopped && audio != null) {
                if (playing || notifVisible) {
                    doAfterLoadCover(audio, OnPlayPauseCallback(this)::onAudioLoaded)
                }
            } else {
                setForegroundState(false)
            }
        }

        /**
         * Ignored while the notification is hidden.
         */
        override fun onNotificationUpdate(track: AbsAudio, index: Int, playing: Boolean, size: Int, bitmap: Bitmap?,
                                   path: String?, colors: ColorPair?) {
            if (notifVisible) {
                show(createNotification(bitmap, track, size, colors))
            }
        }

        /**
         * A null line text hides the view instead of showing blank text.
         */
        private fun setTextLine(views: RemoteViews, audio: AbsAudio, count: Int, index: Int, lineType: Int,
                                viewId: Int, bold: Boolean, italic: Boolean, font: Int) {
            val text = NotifPrefActivity.lineText(lineType, audio, count, index)
            if (text == null) {
                views.setInt(viewId, "setVisibility", View.GONE)
            } else {
                views.setInt(viewId, "setVisibility", View.VISIBLE)
                views.setCharSequence(viewId, "setText", styledText(bold, italic, font, text))
            }
        }

        /**
         * Created once per creator, with low importance and no lights, vibration, sound or badge.
         */
        private fun notificationChannel(): NotificationChannel {
            if (channel == null) {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val name = getString(R.string.app_title)
                val newChannel = NotificationChannel("channel.player1", name, NotificationManager.IMPORTANCE_LOW)
                newChannel.enableLights(false)
                newChannel.enableVibration(false)
                newChannel.setSound(null, null)
                newChannel.setShowBadge(false)
                manager.createNotificationChannel(newChannel)
                channel = newChannel
            }
            return channel!!
        }

        /**
         * Each button sends its action to PlayingService through AbstractWidget.pendingIntent.
         */
        private fun setPendingIntents(views: RemoteViews, name: ComponentName) {
            views.setOnClickPendingIntent(R.id.notifPlay,
                    AbstractWidget.pendingIntent(this@PlayingService, "app.landaria.player.action.play", name))
            views.setOnClickPendingIntent(R.id.notifNext,
                    AbstractWidget.pendingIntent(this@PlayingService, "app.landaria.player.action.next", name))
            views.setOnClickPendingIntent(R.id.notifPrevious,
                    AbstractWidget.pendingIntent(this@PlayingService, "app.landaria.player.action.previous", name))
        }

        /**
         * The collapsed layout shows title and artist only. The expanded one adds count and extra
         * text and scales the title one sp larger. Next and previous get extra padding when the
         * close button is hidden.
         */
        private fun buildViews(collapsed: Boolean, bitmap: Bitmap?, audio: AbsAudio, count: Int, idle: Boolean): RemoteViews {
            val index = currentIndex
            val views: RemoteViews
            if (collapsed) {
                views = RemoteViews(packageName, R.layout.notif)
                views.setInt(R.id.notif, "setBackgroundColor", background)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setTextViewTextSize(R.id.notifTitle, TypedValue.COMPLEX_UNIT_SP, (size0 + 14).toFloat())
                }
            } else {
                views = RemoteViews(packageName, R.layout.notif_jelly)
                views.setInt(R.id.notifJelly, "setBackgroundColor", background)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setTextViewTextSize(R.id.textNotifCount, TypedValue.COMPLEX_UNIT_SP, (size3 + 11).toFloat())
                    views.setTextViewTextSize(R.id.notifAdditionalText, TypedValue.COMPLEX_UNIT_SP, (size2 + 11).toFloat())
                    views.setTextViewTextSize(R.id.notifTitle, TypedValue.COMPLEX_UNIT_SP, (size0 + 15).toFloat())
                }
                views.setTextColor(R.id.textNotifCount, color3)
                views.setTextColor(R.id.notifAdditionalText, color2)
                setTextLine(views, audio, count, index, line3, R.id.textNotifCount, bold3, italic3, font3)
                setTextLine(views, audio, count, index, line2, R.id.notifAdditionalText, bold2, italic2, font2)
            }
            setTextLine(views, audio, count, index, line0, R.id.notifTitle, bold0, italic0, font0)
            setTextLine(views, audio, count, index, line1, R.id.notifArtist, bold1, italic1, font1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.notifArtist, TypedValue.COMPLEX_UNIT_SP, (size1 + 11).toFloat())
            }
            views.setTextColor(R.id.notifArtist, color1)
            views.setTextColor(R.id.notifTitle, color0)
            if (bitmap != null && !bitmap.isRecycled) {
                views.setImageViewBitmap(R.id.notifAlbum, bitmap)
                views.setInt(R.id.notifAlbum, "setColorFilter", 0)
            } else {
                views.setImageViewResource(R.id.notifAlbum, R.drawable.fallback_cover_widget)
                views.setInt(R.id.notifAlbum, "setColorFilter", artColor)
            }
            views.setInt(R.id.notifPlay, "setColorFilter", icons)
            views.setInt(R.id.notifPrevious, "setColorFilter", icons)
            views.setInt(R.id.notifNext, "setColorFilter", icons)
            views.setImageViewResource(R.id.notifPlay,
                    if (isPlaying) R.drawable.dr_widget_pause else R.drawable.dr_widget_play)
            setPendingIntents(views, ComponentName(this@PlayingService, PlayingService::class.java))
            if (!legacyApi && !idle) {
                views.setViewVisibility(R.id.notifClose, View.GONE)
                if (collapsed) {
                    views.setViewPadding(R.id.notifNext, ResourceHelper.dpToPx(13), 0, ResourceHelper.dpToPx(18), 0)
                    views.setViewPadding(R.id.notifPrevious, 0, 0, ResourceHelper.dpToPx(13), 0)
                }
            } else {
                views.setInt(R.id.notifClose, "setColorFilter", icons)
                views.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getBroadcast(this@PlayingService, 202,
                        Intent("app.landaria.player.action.close"), 0))
                views.setViewVisibility(R.id.notifClose, View.VISIBLE)
            }
            return views
        }

        /**
         * MediaStyle notification bound to the media session; the cancel button sends a stop media
         * button. The compact view shows previous, play/pause and next. Without a cover, the text
         * gets a fixed color and dark icons; with one, white icons. The close action appears only
         * below Lollipop or when idle.
         */
        fun createOreoNotification(bitmap: Bitmap?, audio: AbsAudio, count: Int, idle: Boolean): Notification {
            val hasCover = bitmap != null && !bitmap.isRecycled
            val name = ComponentName(this@PlayingService, PlayingService::class.java)
            val builder = NotificationCompat.Builder(this@PlayingService, notificationChannel().id)
            val style = MediaStyle()
            style.setMediaSession(mediaSessionReporter.sessionToken)
            style.setShowCancelButton(true)
            style.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this@PlayingService, PlaybackStateCompat.ACTION_STOP))
            style.setShowActionsInCompactView(0, 1, 2)
            var title: CharSequence? = audio.title
            var artist: CharSequence? = audio.subtitle()
            var info: CharSequence? = (indexTrack + 1).toString() + "/" + count
            if (!hasCover) {
                if (title != null && title.isNotEmpty()) {
                    val string = SpannableString(title)
                    string.setSpan(ForegroundColorSpan(-14013884), 0, title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    title = string
                }
                if (artist != null && artist.isNotEmpty()) {
                    val string = SpannableString(artist)
                    string.setSpan(ForegroundColorSpan(-14013884), 0, artist.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    artist = string
                }
                if (info != null && info.isNotEmpty()) {
                    val string = SpannableString(info)
                    string.setSpan(ForegroundColorSpan(-14013884), 0, info.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    info = string
                }
            }
            builder.setOnlyAlertOnce(true)
            builder.setStyle(style)
            builder.setShowWhen(false)
            builder.setSmallIcon(if (isPlaying) R.drawable.status_icon_play else R.drawable.status_icon_pause)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setColorized(true)
            builder.addAction(if (hasCover) R.drawable.dr_notif_oreo_previous_white else R.drawable.dr_notif_oreo_previous,
                    ResourceHelper.getString(R.string.previous),
                    AbstractWidget.pendingIntent(this@PlayingService, "app.landaria.player.action.previous", name))
            builder.addAction(if (isPlaying) {
                if (hasCover) R.drawable.dr_notif_oreo_pause_white else R.drawable.dr_notif_oreo_pause
            } else {
                if (hasCover) R.drawable.dr_notif_oreo_play_white else R.drawable.dr_notif_oreo_play
            }, ResourceHelper.getString(R.string.playPause),
                    AbstractWidget.pendingIntent(this@PlayingService, "app.landaria.player.action.play", name))
            builder.addAction(if (hasCover) R.drawable.dr_notif_oreo_next_white else R.drawable.dr_notif_oreo_next,
                    ResourceHelper.getString(R.string.next),
                    AbstractWidget.pendingIntent(this@PlayingService, "app.landaria.player.action.next", name))
            builder.setContentIntent(PendingIntent.getActivity(this@PlayingService, 967,
                    Intent(this@PlayingService, MainActivity::class.java), 0))
            builder.setContentTitle(title)
            builder.setContentText(artist)
            builder.setSubText(info)
            builder.setLargeIcon(if (hasCover) bitmap
            else BitmapFactory.decodeResource(resources, R.drawable.notif_fallback_cover_black))
            builder.setDeleteIntent(PendingIntent.getBroadcast(this@PlayingService, 1935,
                    Intent(this@PlayingService, CommonReceiver::class.java)
                            .setAction("app.landaria.player.action.notif_closed"), 0))
            if (legacyApi || idle) {
                builder.addAction(R.drawable.dr_notif_oreo_close_white, ResourceHelper.getString(R.string.close),
                        PendingIntent.getBroadcast(this@PlayingService, 202,
                                Intent("app.landaria.player.action.close"), 0))
            }
            return builder.build()
        }

        /**
         * The collapsed part is built with idle false; only the expanded view receives idle and
         * its close button.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private fun buildExpandedNotification(oreo: Boolean, bitmap: Bitmap?, audio: AbsAudio, count: Int,
                                              colors: ColorPair?, idle: Boolean): Notification {
            val notification = buildNormalNotification(oreo, bitmap, audio, count, colors, false)
            notification.bigContentView = if (oreo) buildOreoViews(false, bitmap, audio, count, colors, idle)
            else buildViews(false, bitmap, audio, count, idle)
            return notification
        }

        /**
         * O and later with oreo_notif uses MediaStyle. From Jelly Bean on, without onlysmallnotif,
         * it uses expanded custom views, otherwise normal ones. Example: API 26 with oreo_notif
         * off gives expanded views drawn by buildViews.
         */
        fun createNotification(bitmap: Bitmap?, localAudio: AbsAudio, count: Int,
                               colors: ColorPair?, idle: Boolean = false): Notification {
            val vkAudio = localAudio as? VkAudio
            vkAudio?.prepareForNotification()
            val oreoNotif = App.prefs().getBoolean("oreo_notif", true)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && oreoNotif) {
                createOreoNotification(bitmap, localAudio, count, idle)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !onlySmall) {
                buildExpandedNotification(oreoNotif, bitmap, localAudio, count, colors, idle)
            } else {
                buildNormalNotification(oreoNotif, bitmap, localAudio, count, colors, idle)
            }
        }

        /**
         * Stays foreground while playing, below Lollipop, or when idle. Otherwise it leaves the
         * foreground but keeps the notification, then posts it normally so it can be dismissed. An
         * IllegalStateException from startForeground is logged.
         */
        fun show(notif: Notification, idle: Boolean = false) {
            setNotifVisible(true)
            var needForeground = true
            if (!isPlaying && !legacyApi && !idle) {
                needForeground = false
            }
            setForegroundState(needForeground, false)
            if (needForeground) {
                try {
                    startForeground(795, notif)
                } catch (e: IllegalStateException) {
                    Logger.error(e)
                }
            } else {
                notificationManager.notify(795, notif)
            }
        }
    }
}
