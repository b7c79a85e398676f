/*
 * Base of every playlist source: it builds the list, carries the shuffle mode and the cache
 * fields, and saves and restores the playing position through the default preferences. Each new
 * state starts from the saved queue_state; persist writes it back with the restore_time flag, and
 * restoreList rebuilds the list and picks the last played track.
 */
package app.landaria.player.Datas.states

import app.landaria.player.App
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Services.PlayingService
import io.reactivex.Observable

/**
 * Where a playlist comes from, with its queue state (0 and 2 in order, 1 and 3 shuffled, see
 * ShuffleState). The persisted state is the one restoreList brings back.
 */
abstract class AbsState<T : AbsAudio> : Cloneable {
    /**
     * Read when the state is constructed, so a state made before a later persist keeps the older
     * value.
     */
    private var queueState = App.prefs().getInt("queue_state", 0)
    private var cachedAudios: List<T>? = null
    private var cachedKey: String? = null
    private var cachedPositions: List<Int>? = null
    private var autoOpened = false

    abstract fun createList(): AudioList<T>

    /** The plugin whose player plays this state's tracks (0, the local player). */
    open val playerType: Int get() = 0

    /** The state of the list after (or before) this one, if there is one. */
    open fun neighbour(forward: Boolean): AbsState<*>? = null

    /** The id of the saved list that this state shows, if any. */
    open fun savedListId(): String? = null

    fun queueState(): Int = queueState

    fun setQueueState(queueState: Int) {
        this.queueState = queueState
    }

    fun setCachedAudios(audios: List<T>?) {
        cachedAudios = audios
    }

    fun setCachedKey(key: String?) {
        cachedKey = key
    }

    fun setCachedPositions(positions: List<Int>?) {
        cachedPositions = positions
    }

    fun setAutoOpened(autoOpened: Boolean) {
        this.autoOpened = autoOpened
    }

    /** Saves this state as the one to restore; restoreTime tells whether the saved time applies. */
    fun persist(restoreTime: Boolean) {
        App.prefs().edit().putInt("queue_state", queueState).putBoolean("restore_time", restoreTime).apply()
    }

    /**
     * Saves the state of the given list, not this one, and always with restore_time set to true.
     */
    fun persist(audios: AudioList<*>, queueState: Int) {
        audios.state().setQueueState(queueState)
        audios.state().persist(true)
    }

    /** The list with the last played track, found by PlayingService.findLastTrackIndex. */
    fun restoreList(): Observable<RestoredState> = Observable.fromCallable {
        val audios = createList()
        val index = PlayingService.findLastTrackIndex(audios)
        // When the track isn't found (-1), index 0 is used with no time restore; otherwise the
        // saved restore_time decides, and it counts as true when unset.
        RestoredState(audios, maxOf(index, 0), index >= 0 && App.prefs().getBoolean("restore_time", true))
    }

    /**
     * Object.clone makes a shallow copy, so the cached lists are shared rather than duplicated.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun clone(): AbsState<T> = super.clone() as AbsState<T>
}
