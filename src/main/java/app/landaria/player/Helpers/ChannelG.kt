/*
 * Extends Channel with a position sync GAPLESS_PREPARE_TIME seconds before the stream's end. While
 * this channel is current and gapless is on, that sync asks the listener to prepare the following
 * track. The listener hands the prepared channel back through setNextChannel. The next play with
 * gapless set frees the current stream, adopts the prepared handle and audio, and arms the same
 * sync on it, so one ChannelG object carries on across tracks.
 */
package app.landaria.player.Helpers

import android.os.Handler
import app.landaria.player.Datas.main.AbsAudio
import com.un4seen.bass.BASS

/**
 * A channel that hands over to the next track without a gap: a few seconds before its end it asks
 * the listener to prepare the next channel (setNextChannel), and play(..., gapless = true) goes on
 * with that channel in its place.
 */
class ChannelG(player: BassPlayer, handle: Int, audio: AbsAudio, stream: Boolean) :
        Channel(player, handle, audio, stream) {

    private var next: Channel? = null

    private val prepareSync = object : BASS.SYNCPROC {
        override fun SYNCPROC(handle: Int, channel: Int, data: Int, user: Any?) {
            // Skips a stale sync: one from a replaced handle, from a channel that is no longer
            // current, or with gapless turned off.
            if (channel == this@ChannelG.handle && player.currentChannel() === this@ChannelG && player.isGapless()) {
                player.listener?.prepareGaplessChannel(this@ChannelG)
            }
        }
    }

    fun isGaplessPrepared(): Boolean = next != null

    fun setHandler(handler: Handler) {}

    fun setNextChannel(channel: Channel, audio: AbsAudio) {
        next?.release()
        next = channel
        this.audio = audio
    }

    override fun play(crossfade: Int, volume: Float, start: Int, end: Int, fadeIn: Boolean, gapless: Boolean) {
        val following = next
        if (gapless && following != null) {
            next = null
            BASS.BASS_StreamFree(handle)
            handle = following.handle
            if (start > 0) seek(start)
        }
        val length = BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE)
        // A 200 s stream gets its sync at 195 s; a stream shorter than 5 s gets it at byte 0.
        val prepareAt = length - BASS.BASS_ChannelSeconds2Bytes(handle, BassPlayer.GAPLESS_PREPARE_TIME)
        BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_POS, prepareAt.coerceAtLeast(0), prepareSync, null)
        super.play(crossfade, volume, start, end, fadeIn, gapless)
    }

    override fun release() {
        next?.release()
        next = null
        super.release()
    }
}
