/*
 * Wraps one BASS stream handle and converts between BASS byte positions and the app's
 * milliseconds, shifting by the track's cue start so a cue track reads from 0. play installs the
 * end syncs, sets the starting volume and effects, starts or holds the stream, and then tells the
 * player it has started so the previous channel can go. The end syncs report to the player, which
 * completes the track only if this channel is still current. The handle is volatile and can be
 * replaced, because ChannelG swaps in the next track's handle and BASS callback threads read it.
 */
package app.landaria.player.Helpers

import android.os.Handler
import app.landaria.player.App
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Services.PlayingService
import com.un4seen.bass.BASS

/**
 * One BASS stream of a track. Times are in milliseconds, durations in seconds.
 */
open class Channel(protected val player: BassPlayer, @Volatile internal var handle: Int,
                   @Volatile protected var audio: AbsAudio, private val stream: Boolean) {

    /**
     * One sync object serves both the position sync and the end sync. Checking the handle drops
     * callbacks from a handle this channel has since given up.
     */
    private val endSync = object : BASS.SYNCPROC {
        override fun SYNCPROC(handle: Int, channel: Int, data: Int, user: Any?) {
            if (channel == this@Channel.handle) {
                player.onChannelEnded(this@Channel)
            }
        }
    }

    fun audio(): AbsAudio = audio

    fun isStream(): Boolean = stream

    fun sampleRate(): Int {
        val info = BASS.BASS_CHANNELINFO()
        BASS.BASS_ChannelGetInfo(handle, info)
        return info.freq
    }

    fun bitrate(): Int {
        val info = BASS.BASS_CHANNELINFO()
        BASS.BASS_ChannelGetInfo(handle, info)
        // Computes a PCM figure in kbit/s from rate, channel count and resolution; 44100 × 2 × 16
        // / 1000 gives 1411.
        return info.freq * info.chans * info.origres / 1000
    }

    /**
     * ms / 1000.0 keeps the fraction, so 1500 ms becomes 1.5 s.
     */
    private fun bytes(ms: Int): Long = BASS.BASS_ChannelSeconds2Bytes(handle, ms / 1000.0)

    private fun millis(bytes: Long): Int = (BASS.BASS_ChannelBytes2Seconds(handle, bytes) * 1000).toInt()

    /** The position within the track (a cue track's range starts at 0). */
    fun position(): Int = millis(BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)) - audio.cueStart()

    fun duration(): Int {
        val end = if (audio.cueEnd() > 0) audio.cueEnd()
        else millis(BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE))
        // A cue end, when set, bounds the track; otherwise the file's length does. A cue from
        // 60000 to 240000 gives 180 s, and integer division drops any remaining milliseconds.
        return (end - audio.cueStart()) / 1000
    }

    /**
     * Clamped at 0 because position() is negative while the stream is still before the cue start.
     */
    fun playedSeconds(): Int = (position() / 1000).coerceAtLeast(0)

    /** `position` from the file's start, in milliseconds. */
    fun seek(position: Int) {
        BASS.BASS_ChannelSetPosition(handle, bytes(position), BASS.BASS_POS_BYTE)
    }

    /** Fills the buffer ahead of playing. */
    fun preload() {
        BASS.BASS_ChannelUpdate(handle, 0)
    }

    /**
     * Starts the track (paused when the service is paused): fades in over `crossfade` ms, or a
     * short fade with fadeIn, and ends at `end` ms when set (0/0 plays it whole).
     */
    open fun play(crossfade: Int, volume: Float, start: Int, end: Int, fadeIn: Boolean, gapless: Boolean) {
        if (end > 0) {
            // This sync fires at end ms from the file's start, so a cue track completes at its cue
            // end rather than at the end of the file.
            BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_POS, bytes(end), endSync, null)
        }
        BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_END, 0, endSync, null)
        // A crossfade wins over the short fade-in: crossfade 2000 with fadeIn gives 2000,
        // crossfade 0 with fadeIn gives 300, and neither gives 0.
        val fade = if (crossfade > 0) crossfade else if (fadeIn) BassPlayer.FADE_TIME else 0
        // Starting at volume 0 lets the slide raise the sound from silence.
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, if (fade > 0) 0f else volume)
        player.applyPendingEffects()
        if (PlayingService.isPlaying) {
            BASS.BASS_ChannelPlay(handle, false)
            if (fade > 0) slideVolume(volume, fade)
        } else {
            // While paused, the fade is skipped and the full volume is set, so a resume without a
            // fade plays at full level.
            BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, volume)
        }
        // Called even while paused, so the previous channel is still faded out or freed.
        player.onChannelStarted(crossfade)
    }

    fun pause(fade: Int) {
        if (fade > 0) {
            slideVolume(0f, fade)
            // The handle is captured and compared when the delayed pause runs. The pause is
            // skipped if the handle was swapped or playback resumed in the meantime.
            val paused = handle
            App.mainHandler().postDelayed({
                if (paused == handle && !PlayingService.isPlaying) BASS.BASS_ChannelPause(paused)
            }, fade.toLong())
        } else {
            BASS.BASS_ChannelPause(handle)
        }
    }

    fun resume(volume: Float, fade: Int) {
        // Without a fade, the slide below has time 0 and sets the volume at once.
        if (fade > 0) BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, 0f)
        BASS.BASS_ChannelPlay(handle, false)
        slideVolume(volume, fade)
    }

    fun fadeOut(time: Int) {
        slideVolume(0f, time)
    }

    fun slideVolume(volume: Float, time: Int) {
        BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, volume, time)
    }

    fun volume(): Float = BASS.BASS_ChannelGetAttribute(handle, BASS.BASS_ATTRIB_VOL)

    fun isPlaying(): Boolean = BASS.BASS_ChannelIsActive(handle) == BASS.BASS_ACTIVE_PLAYING

    /** Speed in percent of the sample rate, pitch in semitones. */
    fun applyEffects(speed: Int, pitch: Int) {
        // Speed is applied as the playback sample rate; 44100 Hz at 150 gives 66150 Hz.
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_FREQ, sampleRate() * speed / 100f)
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_TEMPO_PITCH, pitch.toFloat())
    }

    open fun release() {
        BASS.BASS_StreamFree(handle)
    }

    fun releaseOn(handler: Handler) {
        // Frees the stream on the handler's thread instead of the caller's.
        handler.post { release() }
    }
}
