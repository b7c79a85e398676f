/*
 * Stand-in for BASS (com.un4seen.bass), the native audio library, which can't be had here. It
 * plays PCM WAV files, local or over http, to no device: a stream keeps its length, sample rate
 * and volume, and a position that advances with the clock while it plays; position and end syncs
 * are called on the main thread, once each time the position reaches them. A stream over http hands
 * the bytes it downloads to its download callback. Any other file fails with BASS_ERROR_FILEFORM, a
 * missing file or address with BASS_ERROR_FILEOPEN.
 */
package com.un4seen.bass

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

object BASS {
    const val BASS_OK = 0
    const val BASS_ERROR_FILEOPEN = 2
    const val BASS_ERROR_HANDLE = 5
    const val BASS_ERROR_FILEFORM = 41

    const val BASS_CONFIG_BUFFER = 0
    /** The Android output: 0 the default, 1 OpenSL ES, 2 AudioTrack. */
    const val BASS_CONFIG_ANDROID_OUTPUT = 0x10200
    const val BASS_POS_BYTE = 0
    const val BASS_ATTRIB_FREQ = 1
    const val BASS_ATTRIB_VOL = 2
    const val BASS_ATTRIB_TEMPO_PITCH = 0x10001
    const val BASS_SYNC_POS = 0
    const val BASS_SYNC_END = 2

    const val BASS_ACTIVE_STOPPED = 0
    const val BASS_ACTIVE_PLAYING = 1
    const val BASS_ACTIVE_PAUSED = 3

    interface SYNCPROC {
        fun SYNCPROC(handle: Int, channel: Int, data: Int, user: Any?)
    }

    /** Called with the bytes of a stream's download as they come, then with null when it is complete. */
    interface DOWNLOADPROC {
        fun DOWNLOADPROC(buffer: ByteBuffer?, length: Int, user: Any?)
    }

    class BASS_CHANNELINFO {
        var freq = 0
        var chans = 0
        var origres = 0
    }

    private class Sync(val handle: Int, val type: Int, val param: Long, val proc: SYNCPROC, val user: Any?) {
        var fired = false
    }

    private class Stream(val freq: Int, val chans: Int, val bits: Int, val length: Long) {
        val syncs = ArrayList<Sync>()
        var state = BASS_ACTIVE_STOPPED
        var basePosition = 0L
        var startedAt = 0L
        var rate = freq.toFloat()
        var volume = 1f
        var volumeFrom = 1f
        var slideStart = 0L
        var slideTime = 0L
        val attributes = HashMap<Int, Float>()

        fun bytesPerSecond() = freq.toLong() * chans * bits / 8

        fun position(): Long {
            if (state != BASS_ACTIVE_PLAYING) return basePosition
            val played = (SystemClock.uptimeMillis() - startedAt) * bytesPerSecond() * rate / freq / 1000
            return minOf(length, basePosition + played.toLong())
        }

        fun currentVolume(): Float {
            val elapsed = SystemClock.uptimeMillis() - slideStart
            return if (slideTime <= 0 || elapsed >= slideTime) volume
            else volumeFrom + (volume - volumeFrom) * elapsed / slideTime
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val streams = HashMap<Int, Stream>()
    private var nextHandle = 1
    private var initialized = false
    private val config = HashMap<Int, Int>()
    private val error = ThreadLocal<Int>()

    private fun fail(code: Int): Int {
        error.set(code)
        return 0
    }

    private fun ok(): Boolean {
        error.set(BASS_OK)
        return true
    }

    @Synchronized
    private fun stream(handle: Int): Stream? = streams[handle].also { if (it == null) error.set(BASS_ERROR_HANDLE) }

    fun BASS_ErrorGetCode(): Int = error.get() ?: BASS_OK

    /**
     * device, freq and flags are ignored, and a repeat call succeeds here, whereas BASS fails a
     * second BASS_Init of the same device with BASS_ERROR_ALREADY.
     */
    fun BASS_Init(device: Int, freq: Int, flags: Int): Boolean {
        initialized = true
        return ok()
    }

    @Synchronized
    fun BASS_Free(): Boolean {
        streams.keys.toList().forEach { BASS_StreamFree(it) }
        initialized = false
        return ok()
    }

    fun BASS_SetConfig(option: Int, value: Int): Boolean {
        config[option] = value
        return ok()
    }

    /**
     * An option never set reads 0 here, whereas BASS returns the option's default value.
     */
    fun BASS_GetConfig(option: Int): Int = config[option] ?: 0

    /**
     * offset, length and flags are ignored and the whole file is read from its start, whereas BASS
     * honours them.
     */
    fun BASS_StreamCreateFile(file: String, offset: Long, length: Long, flags: Int): Int {
        val f = File(file)
        if (!f.isFile) return fail(BASS_ERROR_FILEOPEN)
        return f.inputStream().use { create(it) }
    }

    /**
     * The whole address is downloaded before the stream exists, and offset and flags are ignored.
     * BASS instead returns once playback can begin and keeps downloading. Because of this, the
     * download callback here gets every byte in a single call before the null that ends it.
     */
    fun BASS_StreamCreateURL(url: String, offset: Int, flags: Int, proc: DOWNLOADPROC?, user: Any?): Int {
        val bytes = try {
            URL(url).readBytes()
        } catch (e: Exception) {
            return fail(BASS_ERROR_FILEOPEN)
        }
        return create(bytes.inputStream()).also {
            if (it != 0 && proc != null) {
                proc.DOWNLOADPROC(ByteBuffer.wrap(bytes), bytes.size, user)
                proc.DOWNLOADPROC(null, 0, user)
            }
        }
    }

    /** Reads the RIFF header up to the data chunk: PCM only. */
    private fun create(input: InputStream): Int {
        if (!initialized) return fail(8)
        val data = DataInputStream(input.buffered())
        val header = ByteArray(12)
        try {
            data.readFully(header)
            if (String(header, 0, 4) != "RIFF" || String(header, 8, 4) != "WAVE") return fail(BASS_ERROR_FILEFORM)
            var format: ByteBuffer? = null
            while (true) {
                val chunk = ByteArray(8)
                data.readFully(chunk)
                val id = String(chunk, 0, 4)
                val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
                if (id == "data") {
                    val fmt = format ?: return fail(BASS_ERROR_FILEFORM)
                    if (fmt.getShort(0).toInt() != 1) return fail(BASS_ERROR_FILEFORM)
                    val stream = Stream(fmt.getInt(4), fmt.getShort(2).toInt(), fmt.getShort(14).toInt(), size)
                    synchronized(this) {
                        val handle = nextHandle++
                        streams[handle] = stream
                        ok()
                        return handle
                    }
                }
                val body = ByteArray(size.toInt() + (size % 2).toInt())
                data.readFully(body)
                if (id == "fmt ") format = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
            }
        } catch (e: Exception) {
            return fail(BASS_ERROR_FILEFORM)
        }
    }

    @Synchronized
    fun BASS_StreamFree(handle: Int): Boolean {
        val stream = streams.remove(handle) ?: return fail(BASS_ERROR_HANDLE) != 0
        handler.removeCallbacksAndMessages(stream)
        return ok()
    }

    @Synchronized
    fun BASS_ChannelPlay(handle: Int, restart: Boolean): Boolean {
        val stream = stream(handle) ?: return false
        if (restart || stream.state == BASS_ACTIVE_STOPPED && stream.basePosition >= stream.length) {
            stream.basePosition = 0
            stream.syncs.forEach { it.fired = false }
        }
        if (stream.state != BASS_ACTIVE_PLAYING) {
            stream.state = BASS_ACTIVE_PLAYING
            stream.startedAt = SystemClock.uptimeMillis()
        }
        scheduleSyncs(handle, stream)
        return ok()
    }

    /**
     * Pausing a stopped or already paused stream succeeds here and leaves it paused, whereas BASS
     * fails with BASS_ERROR_NOPLAY or BASS_ERROR_ALREADY.
     */
    @Synchronized
    fun BASS_ChannelPause(handle: Int): Boolean {
        val stream = stream(handle) ?: return false
        stream.basePosition = stream.position()
        stream.state = BASS_ACTIVE_PAUSED
        handler.removeCallbacksAndMessages(stream)
        return ok()
    }

    @Synchronized
    fun BASS_ChannelIsActive(handle: Int): Int {
        val stream = stream(handle) ?: return BASS_ACTIVE_STOPPED
        if (stream.state == BASS_ACTIVE_PLAYING && stream.position() >= stream.length) return BASS_ACTIVE_STOPPED
        return stream.state
    }

    /** No device buffer to fill: succeeds for any stream. */
    fun BASS_ChannelUpdate(handle: Int, length: Int): Boolean = stream(handle) != null && ok()

    /**
     * mode is ignored here, so lengths and positions are always in bytes, whereas BASS also
     * answers its other position modes.
     */
    fun BASS_ChannelGetLength(handle: Int, mode: Int): Long = stream(handle)?.length?.also { ok() } ?: -1

    fun BASS_ChannelGetPosition(handle: Int, mode: Int): Long = stream(handle)?.position()?.also { ok() } ?: -1

    @Synchronized
    fun BASS_ChannelSetPosition(handle: Int, pos: Long, mode: Int): Boolean {
        val stream = stream(handle) ?: return false
        if (pos < 0 || pos > stream.length) return fail(7) != 0
        stream.basePosition = pos - pos % (stream.chans * stream.bits / 8)
        stream.syncs.forEach { it.fired = false }
        stream.startedAt = SystemClock.uptimeMillis()
        if (stream.state == BASS_ACTIVE_PLAYING) scheduleSyncs(handle, stream)
        return ok()
    }

    fun BASS_ChannelBytes2Seconds(handle: Int, pos: Long): Double =
            stream(handle)?.let { pos.toDouble() / it.bytesPerSecond() } ?: -1.0

    fun BASS_ChannelSeconds2Bytes(handle: Int, pos: Double): Long {
        val stream = stream(handle) ?: return -1
        val bytes = (pos * stream.bytesPerSecond()).toLong()
        return bytes - bytes % (stream.chans * stream.bits / 8)
    }

    fun BASS_ChannelGetInfo(handle: Int, info: BASS_CHANNELINFO): Boolean {
        val stream = stream(handle) ?: return false
        info.freq = stream.freq
        info.chans = stream.chans
        info.origres = stream.bits
        return ok()
    }

    /** FREQ changes the playback rate (and with it how fast the position moves). */
    @Synchronized
    fun BASS_ChannelSetAttribute(handle: Int, attrib: Int, value: Float): Boolean {
        val stream = stream(handle) ?: return false
        when (attrib) {
            BASS_ATTRIB_VOL -> {
                stream.volume = value
                stream.slideTime = 0
            }
            BASS_ATTRIB_FREQ -> {
                stream.basePosition = stream.position()
                stream.startedAt = SystemClock.uptimeMillis()
                stream.rate = if (value == 0f) stream.freq.toFloat() else value
                if (stream.state == BASS_ACTIVE_PLAYING) scheduleSyncs(handle, stream)
            }
            else -> stream.attributes[attrib] = value
        }
        return ok()
    }

    fun BASS_ChannelGetAttribute(handle: Int, attrib: Int): Float {
        val stream = stream(handle) ?: return 0f
        ok()
        return when (attrib) {
            BASS_ATTRIB_VOL -> stream.currentVolume()
            BASS_ATTRIB_FREQ -> stream.rate
            else -> stream.attributes[attrib] ?: 0f
        }
    }

    /**
     * Only volume slides here; any other attribute is set at once, whereas BASS slides those over
     * the given time too.
     */
    @Synchronized
    fun BASS_ChannelSlideAttribute(handle: Int, attrib: Int, value: Float, time: Int): Boolean {
        val stream = stream(handle) ?: return false
        if (attrib != BASS_ATTRIB_VOL) return BASS_ChannelSetAttribute(handle, attrib, value)
        stream.volumeFrom = stream.currentVolume()
        stream.volume = value
        stream.slideStart = SystemClock.uptimeMillis()
        stream.slideTime = time.toLong()
        return ok()
    }

    /** SYNC_POS fires when the position reaches param (bytes), SYNC_END at the end; a seek re-arms them. */
    @Synchronized
    fun BASS_ChannelSetSync(handle: Int, type: Int, param: Long, proc: SYNCPROC, user: Any?): Int {
        val stream = stream(handle) ?: return 0
        stream.syncs.add(Sync(handle, type, param, proc, user))
        if (stream.state == BASS_ACTIVE_PLAYING) scheduleSyncs(handle, stream)
        ok()
        return stream.syncs.size
    }

    private fun scheduleSyncs(handle: Int, stream: Stream) {
        handler.removeCallbacksAndMessages(stream)
        val position = stream.position()
        val bytesPerMs = stream.bytesPerSecond() * stream.rate / stream.freq / 1000
        for (sync in stream.syncs) {
            val at = if (sync.type == BASS_SYNC_END) stream.length else sync.param
            if (at < position || sync.fired) continue
            handler.postAtTime({
                synchronized(this) {
                    if (streams[handle] !== stream || stream.state != BASS_ACTIVE_PLAYING) return@postAtTime
                    sync.fired = true
                    if (sync.type == BASS_SYNC_END) {
                        stream.basePosition = stream.length
                        stream.state = BASS_ACTIVE_STOPPED
                    }
                }
                sync.proc.SYNCPROC(stream.syncs.indexOf(sync) + 1, handle, 0, sync.user)
            }, stream, SystemClock.uptimeMillis() + ((at - position) / bytesPerMs).toLong())
        }
    }
}
