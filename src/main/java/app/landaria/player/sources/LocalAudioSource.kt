/*
 * Wraps local tracks as an AudioList. copy builds a new source over the given tracks while keeping
 * this list's state.
 */
package app.landaria.player.sources

import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Datas.states.AbsState

/**
 * A list of local files.
 */
class LocalAudioSource(audios: List<LocalAudio>, state: AbsState<*>) : AudioList<LocalAudio>(audios, state) {
    override fun copy(audios: List<LocalAudio>): AudioList<LocalAudio> = LocalAudioSource(audios, state())
}
