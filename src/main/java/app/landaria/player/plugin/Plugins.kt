package app.landaria.player.plugin

import app.landaria.player.Datas.states.AbsState
import app.landaria.player.Datas.states.LibraryState
import app.landaria.player.Services.PlaybackReporter

/**
 * The app's plugins, and what they add to the player: its reporters. None is installed yet.
 */
class Plugins {
    private val reporters = ArrayList<PlaybackReporter>()

    fun stateReporters(): List<PlaybackReporter> = reporters
}

/** The state the player starts from: the local library. */
fun Plugins.defaultState(): AbsState<*> = LibraryState()
