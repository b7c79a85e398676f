package app.landaria.player.Tasks

import app.landaria.player.Datas.main.AbsAudio
import java.util.concurrent.Callable

/**
 * Downloads what a track lacks (its cover) from the cover source. No cover source is set up in the
 * app yet, so no track can load and nothing is downloaded.
 */
class AudioLoadTask(private val audio: AbsAudio) : Callable<Boolean> {
    override fun call(): Boolean = canLoad(audio)

    companion object {
        fun canLoad(audio: AbsAudio): Boolean = false
    }
}
