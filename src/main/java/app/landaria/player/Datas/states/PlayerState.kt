package app.landaria.player.Datas.states

import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.sources.LocalAudioSource

/**
 * The state that a player plugin (playerType) saves its files for: type 6 is the saved files,
 * which the playlist database lists.
 */
class PlayerState(val type: Int, val query: String?, override val playerType: Int) : AbsState<LocalAudio>() {
    override fun createList(): AudioList<LocalAudio> = LocalAudioSource(playlistDb().tracks(), this)
}
