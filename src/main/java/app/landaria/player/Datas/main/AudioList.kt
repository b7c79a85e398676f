/*
 * Holds a mutable list of tracks with its source state and makes reordered copies through the
 * subclass's copy. withPositions applies or undoes a shuffle order, urlDataLoader finds a track's
 * address only once subscribed, and removals or connectivity changes notify java.util.Observable
 * observers.
 */
package app.landaria.player.Datas.main

import app.landaria.player.Datas.UrlDataLoader
import app.landaria.player.Datas.states.AbsState
import io.reactivex.Observable
import java.util.Observable as ChangeObservable

/**
 * A playlist: its tracks in playing order and the state it comes from. Observers hear of changes
 * that may make covers loadable again.
 */
abstract class AudioList<T : AbsAudio>(audios: List<T>, private var state: AbsState<*>) : ChangeObservable() {
    val audios: MutableList<T> = audios.toMutableList()

    protected abstract fun copy(audios: List<T>): AudioList<T>

    fun size(): Int = audios.size

    fun get(index: Int): T = audios[index]

    fun getOrNull(index: Int): T? = audios.getOrNull(index)

    fun state(): AbsState<*> = state

    fun setState(state: AbsState<*>) {
        this.state = state
    }

    fun clone(): AudioList<T> = copy(audios)

    /**
     * A list in the order of `positions` (entry i is this list's entry positions[i]); with restore,
     * the order that `positions` was applied to. Positions that don't fit the list leave it as is.
     */
    fun withPositions(positions: List<Int>, restore: Boolean): AudioList<T> {
        // positions must be a permutation of 0 to size-1; anything else, such as a duplicate or a
        // missing index, gives an unchanged copy.
        if (positions.size != audios.size || positions.sorted() != audios.indices.toList()) {
            return clone()
        }
        if (!restore) {
            // For tracks [a,b,c] and positions [2,0,1], the result is [c,a,b].
            return copy(positions.map { audios[it] })
        }
        val restored = ArrayList<T?>(audios.map { null })
        // Undoing that example, [c,a,b] with [2,0,1] puts c at 2, a at 0 and b at 1, giving
        // [a,b,c] back.
        positions.forEachIndexed { i, position -> restored[position] = audios[i] }
        return copy(restored.map { it!! })
    }

    open fun urlDataLoader(index: Int): UrlDataLoader<AudioUrlData<*>> {
        val audio = get(index)
        // The address is resolved with url(false) only on subscription; a null address becomes an
        // error that carries the track's error text.
        return UrlDataLoader(Observable.fromCallable<AudioUrlData<*>> {
            AudioUrlData(audio, audio.url(false) ?: throw IllegalStateException(audio.errorText()))
        })
    }

    /**
     * Flags beyond the end of the array count as unselected.
     */
    fun selectedTracks(selected: BooleanArray): List<T> = audios.filterIndexed { i, _ -> selected.getOrElse(i) { false } }

    /** Takes the selected tracks out of the list and tells the observers. */
    fun removeSelected(selected: BooleanArray) {
        // Walks from the end so that a removal doesn't shift indexes still to be visited; flags
        // past the list's end are skipped.
        for (i in selected.indices.reversed()) if (selected[i] && i < audios.size) audios.removeAt(i)
        // Without setChanged, notifyObservers tells no one.
        setChanged()
        notifyObservers()
    }

    fun onConnectivityChanged() {
        setChanged()
        notifyObservers()
    }
}
