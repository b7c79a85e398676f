/*
 * Normalises tag values and checks track addresses before playback.
 */
package app.landaria.player.Utils

/**
 * Tag values for the media session: a missing or unknown value gives none.
 */
object MetadataUtils {
    /**
     * Trims before comparing, so " <unknown> " and "  " both give null, while " Jazz " gives Jazz.
     */
    private fun format(value: String?): String? =
            value?.trim()?.takeUnless { it.isEmpty() || it == "<unknown>" }

    fun formatArtist(artist: String?): String? = format(artist)

    fun formatAlbum(album: String?): String? = format(album)

    fun formatGenre(genre: String?): String? = format(genre)

    /** Throws when [url] is no address a track can play from (a file path or http). */
    fun checkUrl(url: String?) {
        // Only absolute paths and http or https addresses pass; a content URI or a relative path
        // throws.
        if (url.isNullOrBlank() || !(url.startsWith("/") || url.startsWith("http://") || url.startsWith("https://"))) {
            throw IllegalArgumentException("Not a track address: $url")
        }
    }
}
