/*
 * Wraps the BASS library for playback: init starts the output, createChannel opens a file or URL
 * stream, and setChannel followed by the channel's play makes it current. The player keeps a
 * current and a previous channel so that, when the new one starts, onChannelStarted can fade the
 * old one out and free it after the crossfade. Speed, pitch and the effects switch are stored here
 * and pushed to the current channel by applyPendingEffects. Channel and ChannelG call back into
 * the player for effects, track end and gapless preparation, and the listener carries those events
 * on.
 */
package app.landaria.player.Helpers

import app.landaria.player.App
import app.landaria.player.Datas.main.AudioUrlData
import app.landaria.player.Services.PlayingService
import app.landaria.player.vk.helpers.VkTracks
import com.un4seen.bass.BASS
import java.io.File
import java.nio.ByteBuffer

/**
 * The player over BASS: creates the channels, keeps the current one, and applies the volume,
 * fades, crossfade, gapless hand-over, speed, pitch and equalizer settings to it.
 */
class BassPlayer {

    /**
     * Its callbacks are driven by BASS sync and download callbacks, so they may arrive off the
     * main thread.
     */
    interface BassPlayerListener {
        fun prepareGaplessChannel(channelG: ChannelG)
        fun onTrackComplete()
        fun onSaveBuffering(localTempFilePath: File, newPath: String, urlData: AudioUrlData<*>)
        fun onMessage(message: String)
    }

    /** A BASS failure with BASS's error code. */
    class BassException(private val code: Int, message: String) : Exception(message) {
        fun code(): Int = code
    }

    /**
     * Public to read but set only through setListener. It stays null until then, and every
     * callback is skipped while it is null.
     */
    var listener: BassPlayerListener? = null
        private set
    /**
     * Volatile because BASS callback threads read it through currentChannel and onChannelEnded.
     */
    @Volatile
    private var channel: Channel? = null
    /**
     * The channel that was current before the last setChannel. It is held until the next channel
     * starts.
     */
    private var previous: Channel? = null
    private var fadeOnPause = true
    private var crossfadeLength = 0
    private var gapless = true
    /**
     * Percent of the normal speed; 100 plays as recorded.
     */
    private var speed = 100
    private var pitch = 0
    private var effectsEnabled = true
    private val volume = 1f
    /**
     * Ten band values written by setEqualizerValue, and equalizerIndex remembers the last band
     * written. An index outside 0..9 throws.
     */
    private val equalizer = IntArray(10)
    private var equalizerIndex = 0

    /** Starts BASS on the chosen audio output ("audiooutput2_pos"). */
    fun init() {
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_ANDROID_OUTPUT, App.prefs().getInt("audiooutput2_pos", 0))
        // Device -1 picks the default output, opened at 44100 Hz.
        BASS.BASS_Init(-1, 44100, 0)
    }

    fun setListener(listener: BassPlayerListener) {
        this.listener = listener
    }

    /**
     * BASS returns 0 for a failed handle. The error code is read at once, before another BASS call
     * can replace it.
     */
    private fun check(handle: Int, what: String): Int {
        if (handle == 0) {
            val code = BASS.BASS_ErrorGetCode()
            throw BassException(code, "Can't play $what (error $code)")
        }
        return handle
    }

    /** A local file; with gapless on, a channel that is not itself a gapless preload is a ChannelG. */
    @Throws(BassException::class)
    fun createChannel(urlData: AudioUrlData<*>, crossfade: Boolean, forGapless: Boolean): Channel {
        // A failed open throws BassException with the file's name and BASS's code, so no channel
        // is ever built on a 0 handle.
        val handle = check(BASS.BASS_StreamCreateFile(urlData.url(), 0, 0, 0), File(urlData.url()).name)
        // forGapless marks a channel made as the next track of a ChannelG. It stays a plain
        // Channel, and the ChannelG later takes over its handle.
        return if (gapless && !forGapless) ChannelG(this, handle, urlData.audio(), false)
        else Channel(this, handle, urlData.audio(), false)
    }

    /**
     * A stream over http. With "savevkfile" on, its download is written to a temporary file, which
     * the listener saves in the VK folder when it is complete (with the address's extension unless
     * withoutExt).
     */
    @Throws(BassException::class)
    fun createChannel(urlData: AudioUrlData<*>, url: String, crossfade: Boolean, withoutExt: Boolean,
                      forGapless: Boolean): Channel {
        val download = if (PlayingService.saveVkFile) SaveDownload(urlData, VkTracks.cachePath(urlData.audio()) +
                if (withoutExt) "" else "." + url.substringBefore('?').substringAfterLast('.', "mp3")) else null
        // BASS calls the download object with each chunk it reads. With saving off, no callback is
        // set.
        val handle = check(BASS.BASS_StreamCreateURL(url, 0, 0, download, null), url)
        return if (gapless && !forGapless) ChannelG(this, handle, urlData.audio(), true)
        else Channel(this, handle, urlData.audio(), true)
    }

    /**
     * Written to from BASS's download thread. The temporary file in the app's cache folder and its
     * stream open lazily, on the first use.
     */
    private inner class SaveDownload(private val urlData: AudioUrlData<*>, private val newPath: String) : BASS.DOWNLOADPROC {
        private val tempFile by lazy { File.createTempFile("stream", null, App.instance.cacheDir) }
        private val output by lazy { tempFile.outputStream() }

        override fun DOWNLOADPROC(buffer: ByteBuffer?, length: Int, user: Any?) {
            if (buffer != null) {
                // Copies exactly length bytes out of the buffer before writing them.
                output.write(ByteArray(length).also { buffer.get(it) })
            } else {
                // A null buffer marks the end of the download. The file is closed before the
                // listener receives it, so the listener sees complete data.
                output.close()
                listener?.onSaveBuffering(tempFile, newPath, urlData)
            }
        }
    }

    /** The previous channel is kept until the new one starts, to fade out under a crossfade. */
    fun setChannel(channel: Channel) {
        // Only one previous channel is kept. If setChannel runs again before onChannelStarted, the
        // older previous channel is freed at once, with no fade.
        previous?.release()
        previous = this.channel
        this.channel = channel
    }

    /** Called when a channel starts: the previous one fades out over `crossfade` ms, or stops. */
    fun onChannelStarted(crossfade: Int) {
        // There is nothing to hand over when there is no previous channel, as on the first track.
        val old = previous ?: return
        // Cleared first, so that a second start cannot fade or free the same channel twice.
        previous = null
        if (crossfade > 0) {
            old.fadeOut(crossfade)
            // The release is posted for the end of the fade; for a 3000 ms crossfade, it runs 3000
            // ms later, and the old channel is heard fading out meanwhile.
            App.mainHandler().postDelayed({ old.release() }, crossfade.toLong())
        } else {
            old.release()
        }
    }

    fun onChannelEnded(ended: Channel) {
        // Only the current channel's end completes a track. An old channel that ends during a
        // crossfade is ignored.
        if (ended === channel) {
            listener?.onTrackComplete()
        }
    }

    fun currentChannel(): Channel? = channel

    fun crossfadeTime(): Int = crossfadeLength

    fun volume(): Float = volume

    fun isFadeIn(): Boolean = fadeOnPause

    fun isGapless(): Boolean = gapless

    fun position(): Int = channel?.position() ?: 0

    fun duration(): Int = channel?.duration() ?: 0

    fun isStream(): Boolean = channel?.isStream() ?: false

    fun bitrate(): Int = channel?.bitrate() ?: 0

    fun sampleRate(): Int = channel?.sampleRate() ?: 0

    /** `position` in seconds. */
    fun seekTo(position: Int) {
        // Converts seconds to milliseconds from the file's start by adding the cue start; seeking
        // to 10 s in a cue track that starts at 60000 ms goes to 70000 ms.
        channel?.seek(position * 1000 + (channel?.audio()?.cueStart() ?: 0))
    }

    /** Percent of the normal speed. */
    fun setSpeed(value: Int) {
        speed = value
        applyPendingEffects()
    }

    /** Semitones. */
    fun setPitch(value: Int) {
        pitch = value
        applyPendingEffects()
    }

    /** The speed that plays: the effects (speed, pitch, equalizer) are off while power saving is. */
    fun speed(): Int = if (effectsEnabled) speed else 100

    fun applyPendingEffects() {
        // Pitch is zeroed like speed when effects are off, so the channel then plays at 100
        // percent and 0 semitones.
        channel?.applyEffects(speed(), if (effectsEnabled) pitch else 0)
    }

    fun setFadeOnPause(fade: Boolean) {
        fadeOnPause = fade
    }

    fun setCrossfadeLength(length: Int) {
        crossfadeLength = length
    }

    fun setGapless(gapless: Boolean) {
        this.gapless = gapless
    }

    /** Effects run when the equalizer is on, unless power saving turns them off. */
    fun setEffects(equalizer: Boolean, powerSaving: Boolean, powerEffects: Boolean) {
        // With the equalizer on and power saving on, but powerEffects off, effects stay on; with
        // all three on, they go off. The change reaches the channel only at the next
        // applyPendingEffects.
        effectsEnabled = equalizer && !(powerSaving && powerEffects)
    }

    fun disableEffects() {
        effectsEnabled = false
    }

    fun enableEffects() {
        effectsEnabled = true
    }

    fun setEqualizerValue(index: Int, value: Int) {
        equalizerIndex = index
        equalizer[index] = value
    }

    fun equalizerIndex(): Int = equalizerIndex

    /**
     * With playing on, the current channel goes on (a crossfade takes it over) with the current
     * effects; otherwise it is stopped and freed.
     */
    fun refresh(playing: Boolean = true) {
        if (playing) {
            applyPendingEffects()
        } else {
            // The channel is dropped, so position(), duration() and the other readers return their
            // defaults until a new channel is set.
            channel?.release()
            channel = null
        }
    }

    fun pause(fade: Boolean = false) {
        // Fades only when the caller asks for it and fade on pause is on; otherwise it pauses at
        // once.
        channel?.pause(if (fade && fadeOnPause) FADE_TIME else 0)
    }

    fun resume(fade: Boolean = false) {
        channel?.resume(volume, if (fade && fadeOnPause) FADE_TIME else 0)
    }

    /** Lowers the volume to a fifth for a few seconds, then restores it. */
    fun duck() {
        // The channel is captured so that the restore goes to the ducked channel, even if another
        // channel has become current by then.
        val ducked = channel ?: return
        // With volume 1, it slides to 0.2 over 300 ms and back up 3000 ms later.
        ducked.slideVolume(volume / 5, FADE_TIME)
        App.mainHandler().postDelayed({ ducked.slideVolume(volume, FADE_TIME) }, DUCK_TIME)
    }

    fun release() {
        previous?.release()
        previous = null
        channel?.release()
        channel = null
        // Both channels are freed before BASS_Free, and init must run again before new channels
        // can be made.
        BASS.BASS_Free()
    }

    companion object {
        /**
         * In milliseconds, as the slide and postDelayed calls take them.
         */
        const val FADE_TIME = 300
        const val DUCK_TIME = 3000L
        /** The next track is prepared this long before the end of the current one. */
        const val GAPLESS_PREPARE_TIME = 5.0
    }
}
