/*
 * Builds the lookup keys for a cover, joining the artist to the album or the title with a NUL
 * character.
 */
package app.landaria.player.Utils

import app.landaria.player.Datas.main.AbsAudio
import java.util.Locale

/**
 * The keys a cover is stored under: by artist and album first, then by artist and title.
 */
object CoverKeys {
    fun keysFor(artist: String?, title: String, album: String?, normalize: Boolean): List<String> {
        val keys = listOfNotNull(album?.let { "$artist\u0000$it" }, "$artist\u0000$title")
        return if (normalize) keys.map { it.trim().lowercase(Locale.ROOT) } else keys
    }

    fun keysFor(audio: AbsAudio, normalize: Boolean): List<String> =
            keysFor(audio.artist, audio.title, audio.album, normalize)
}
