/*
 * nextListInfo asks the current state for its neighbour in the chosen direction, builds that list
 * and returns where to start in it; stopping and running out come as a NextListException with a
 * Reason, never as null.
 */
package app.landaria.player.Services

import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.states.AbsState

/**
 * Finds the list after (or before) the current one for the next-list loop modes. With stopAtEnd
 * (NextStop) playback stops at the end of the list instead.
 */
class NextListGetter(private val forward: Boolean, private val stopAtEnd: Boolean) {

    @Throws(NextListException::class)
    fun nextListInfo(): NextListInfo {
        if (stopAtEnd) {
            throw NextListException(NextListException.Reason.StoppedException)
        }
        val state = PlayingService.currentState().neighbour(forward)
                ?: throw NextListException(NextListException.Reason.NoNextList)
        val audios = state.createList()
        // An empty neighbour counts as no list; the search goes no further.
        if (audios.size() == 0) {
            throw NextListException(NextListException.Reason.NoNextList)
        }
        // Forward starts at the first track, backward at the last: a list of 5 gives index 4.
        return NextListInfoWithAudios(if (forward) 0 else audios.size() - 1, audios, state)
    }

    /** A track of the current list. */
    open class NextListInfo(private val index: Int) {
        fun index(): Int = index
    }

    /** A track of another list. */
    class NextListInfoWithAudios(index: Int, private val audios: AudioList<*>, private val state: AbsState<*>) :
            NextListInfo(index) {
        fun audios(): AudioList<*> = audios

        fun state(): AbsState<*> = state
    }

    /**
     * The message is the reason's name.
     */
    class NextListException(private val reason: Reason) : Exception(reason.name) {
        fun reason(): Reason = reason

        enum class Reason { StoppedException, NoNextList }
    }
}
