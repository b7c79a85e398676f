/*
 * Builds the library from the files on disk. scan reads the scanner settings and walks every scan
 * folder for files with a known extension that is not skipped. Each file becomes a LocalAudio
 * through read, tracks under the minimum length are dropped, and the rest go to the playlist
 * database. isScanning stays true for the whole run, including a run that throws. The companion
 * holds one shared instance.
 */
package app.landaria.player.Tasks

import android.media.MediaMetadataRetriever
import app.landaria.player.App
import app.landaria.player.Datas.TagEncData
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Helpers.Logger
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.MainActivity
import java.io.File
import java.nio.charset.Charset

/**
 * Scans the scan folders (the "scanfolder2" preference) for audio files and puts them, with their
 * tags, in the playlist database. The scanner's settings skip MP4 (skipmp4) and OGG (skipogg) files
 * and tracks shorter than the chosen time (lesssec, skipshorttime_pos), and read tags in the chosen
 * encoding (encoding).
 */
class MediaScanner {
    /**
     * Volatile so that threads polling the flag see the change made by the scanning thread.
     */
    @Volatile
    var isScanning = false
        private set

    fun scan() {
        isScanning = true
        try {
            val prefs = App.prefs()
            // With no saved folders, the whole file system from / is walked.
            val folders = prefs.getStringSet("scanfolder2", setOf("/"))!!
            val skipped = (if (prefs.getBoolean("skipmp4", false)) setOf("mp4", "m4a") else emptySet()) +
                    (if (prefs.getBoolean("skipogg", false)) setOf("ogg") else emptySet())
            // 0 when the length filter is off; otherwise position 1 picks 30, so a 25-second track
            // is dropped.
            val shortest = if (prefs.getBoolean("lesssec", false)) shortTimes[prefs.getInt("skipshorttime_pos", 0)] else 0
            val charset = PrefFragment.getEncodingCharset(prefs)?.let { Charset.forName(it) } ?: Charset.defaultCharset()
            // Overlapping folders, such as / and a folder below it, yield the same file under the
            // same path, and distinct keeps one copy.
            val files = folders.flatMap { folder ->
                File(folder).walkTopDown().filter { it.isFile && it.extension.lowercase().let { ext -> ext in extensions && ext !in skipped } }.toList()
            }.distinct()
            // A duration of 0 means the length could not be read, and such tracks are kept.
            val audios = files.map { read(it, charset) }.filter { it.duration == 0 || it.duration >= shortest }
            playlistDb().replaceTracks(audios)
            Logger.log("scan: ${audios.size} tracks in $folders")
        } finally {
            // Reset in finally so that an exception from the walk or the database never leaves the
            // flag on.
            isScanning = false
        }
    }

    /**
     * The tags that the file holds, a WAV file's read in [charset]; the file's name stands for a
     * missing title, and "<unknown>", as in the media store, for a missing artist. A length that the
     * tags don't give is read from the file.
     */
    private fun read(file: File, charset: Charset): LocalAudio {
        // Tags from TagEncData come first in every field; only WAV files are parsed with the
        // chosen charset.
        val wav = TagEncData.read(file.path).apply { if (file.extension.equals("wav", true)) parse(charset) }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            // Blank values count as missing, so the next source in each chain is used.
            fun tag(key: Int) = retriever.extractMetadata(key)?.takeIf { it.isNotBlank() }
            // Duration tags are in milliseconds, so 215000 gives 215 s; without one, the first
            // value of tagWriter's getTrackInfo is used. Bitrate in bits per second becomes
            // kilobits, so 320000 gives 320.
            return LocalAudio(file.path, wav.title ?: tag(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: file.nameWithoutExtension,
                    wav.artist ?: tag(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: UNKNOWN,
                    wav.album ?: tag(MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    tag(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()?.div(1000) ?: MainActivity.tagWriter.getTrackInfo(file.path)[0],
                    (tag(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() ?: 0) / 1000)
        } catch (e: RuntimeException) {
            // A file the retriever can't open still enters the library with its name or TagEncData
            // tags and zero length, which the length filter keeps.
            return LocalAudio(file.path, wav.title ?: file.nameWithoutExtension, wav.artist ?: UNKNOWN, wav.album, null, 0, 0)
        } finally {
            // Runs on both the normal and the fallback return, freeing the retriever's native
            // resources.
            retriever.release()
        }
    }

    companion object {
        private const val UNKNOWN = "<unknown>"
        private val extensions = setOf("mp3", "wav", "flac", "ogg", "mp4", "m4a", "aac", "opus", "wma")
        /** The lengths (s) of "Shorter than", by its position. */
        private val shortTimes = intArrayOf(10, 30, 60)

        val scanner = MediaScanner()
    }
}
