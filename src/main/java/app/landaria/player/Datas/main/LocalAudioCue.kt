/*
 * Narrows a file to one cue range, with the duration in whole seconds derived from it: 65500 to
 * 245750 ms gives 180 s.
 */
package app.landaria.player.Datas.main

/**
 * A track of a cue sheet: the range [cueStart, cueEnd) of its file, in milliseconds.
 */
class LocalAudioCue(path: String, title: String, artist: String?, album: String?, genre: String?,
                    bitrate: Int, private val cueStart: Int, private val cueEnd: Int) :
        LocalAudio(path, title, artist, album, genre, (cueEnd - cueStart) / 1000, bitrate) {

    override fun cueStart(): Int = cueStart

    override fun cueEnd(): Int = cueEnd
}
