/*
 * Supplies the whole library as a play list: createList wraps every track that
 * playlistDb().tracks() returns in a LocalAudioSource that keeps a link back to this state.
 */
package app.landaria.player.Datas.states

import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.sources.LocalAudioSource

/**
 * The local library: every track that the scan put in the playlist database. No list comes
 * before or after it, so the next-list loop modes are off while it plays.
 */
class LibraryState : AbsState<LocalAudio>() {
    override fun createList(): AudioList<LocalAudio> = LocalAudioSource(playlistDb().tracks(), this)
}
