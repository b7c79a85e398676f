package app.landaria.player.Activities

import app.landaria.player.Datas.main.AbsAudio

/**
 * The settings of the player notification's look (the wnotif_* preferences).
 */
class NotifPrefActivity {
    companion object {
        /** The text of a notification line of `lineType`: 0 none, 1 title, 2 artist, 3 album, 4 genre, else the position. */
        fun lineText(lineType: Int, audio: AbsAudio, count: Int, index: Int): String? = when (lineType) {
            0 -> null
            1 -> audio.title
            2 -> audio.artist
            3 -> audio.album
            4 -> audio.genre
            else -> "${index + 1}/$count"
        }
    }
}
