package app.landaria.player.Tasks

import android.media.MediaMetadataRetriever
import app.landaria.player.App
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Helpers.Logger
import app.landaria.player.Helpers.playlistDb
import java.io.File

/**
 * Scans the scan folders (the "scanfolder2" preference) for audio files and puts them, with their
 * tags, in the playlist database.
 */
class MediaScanner {
    @Volatile
    var isScanning = false
        private set

    fun scan() {
        isScanning = true
        try {
            val folders = App.prefs().getStringSet("scanfolder2", setOf("/"))!!
            val files = folders.flatMap { folder ->
                File(folder).walkTopDown().filter { it.isFile && it.extension.lowercase() in extensions }.toList()
            }.distinct()
            val audios = files.map { read(it) }
            playlistDb().replaceTracks(audios)
            Logger.log("scan: ${audios.size} tracks in $folders")
        } finally {
            isScanning = false
        }
    }

    /**
     * The tags that the file holds; the file's name stands for a missing title, and "<unknown>",
     * as in the media store, for a missing artist.
     */
    private fun read(file: File): LocalAudio {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            fun tag(key: Int) = retriever.extractMetadata(key)?.takeIf { it.isNotBlank() }
            return LocalAudio(file.path, tag(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: file.nameWithoutExtension,
                    tag(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: UNKNOWN, tag(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    (tag(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0) / 1000,
                    (tag(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() ?: 0) / 1000)
        } catch (e: RuntimeException) {
            return LocalAudio(file.path, file.nameWithoutExtension, UNKNOWN, null, null, 0, 0)
        } finally {
            retriever.release()
        }
    }

    companion object {
        private const val UNKNOWN = "<unknown>"
        private val extensions = setOf("mp3", "wav", "flac", "ogg", "m4a", "aac", "opus", "wma")

        val scanner = MediaScanner()
    }
}
