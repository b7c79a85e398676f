/*
 * Collects the album, the genre and whether a cover exists, as they are filled in while tags are
 * read.
 */
package app.landaria.player.Datas.models

/**
 * What was read from a file's tags.
 */
class TagData {
    private var album: String? = null
    private var genre: String? = null
    private var hasCover = false

    fun album(): String? = album

    fun setAlbum(album: String?) {
        this.album = album
    }

    fun setGenre(genre: String?) {
        this.genre = genre
    }

    fun hasCover(): Boolean = hasCover

    fun setHasCover(hasCover: Boolean) {
        this.hasCover = hasCover
    }
}
