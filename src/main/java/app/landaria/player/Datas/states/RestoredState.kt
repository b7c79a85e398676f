/*
 * Read-only holder filled once in the constructor; the three getters return the values as they
 * were given.
 */
package app.landaria.player.Datas.states

import app.landaria.player.Datas.main.AudioList

/**
 * A restored playlist, the index of its last played track, and whether its saved time applies.
 */
class RestoredState(private val audios: AudioList<*>, private val index: Int, private val restoreTime: Boolean) {
    fun audios(): AudioList<*> = audios

    fun index(): Int = index

    fun restoreTime(): Boolean = restoreTime
}
