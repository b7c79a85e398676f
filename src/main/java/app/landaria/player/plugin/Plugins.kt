/*
 * Keeps the plugin registry. It lists the playback reporters, the settings sections each plugin
 * may add, and the Player to tell where a track was saved. Only VkPlugin is registered: getPlayer
 * returns it for its id and, for any other id, a local player whose save does nothing. The lists
 * are built once for each Plugins instance.
 */
package app.landaria.player.plugin

import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.states.AbsState
import app.landaria.player.Datas.states.LibraryState
import app.landaria.player.Datas.states.PlayerState
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Services.PlaybackReporter
import app.landaria.player.vk.plugin.VkPlaybackListener
import app.landaria.player.vk.plugin.VkPlugin

/**
 * The app's plugins, and what they add to the player: its reporters, and the players that keep the
 * files saved of their tracks. The VK plugin is installed.
 */
class Plugins {
    /**
     * One VkPlaybackListener is created per Plugins instance and returned as-is by stateReporters.
     */
    private val reporters = arrayListOf<PlaybackReporter>(VkPlaybackListener())

    private val plugins = listOf<AbsPlugin<*>>(VkPlugin)

    fun stateReporters(): List<PlaybackReporter> = reporters

    /**
     * Returns null when no registered plugin has the id.
     */
    fun getPlugin(pluginId: Int): AbsPlugin<*>? = plugins.firstOrNull { it.id == pluginId }

    /** The plugins' sections of the settings, in the plugins' order. */
    fun createPrefComponents(prefFragment: PrefFragment): List<PrefComponent> =
            plugins.mapNotNull { it.createPrefComponent(prefFragment) }

    /** A plugin's player: told where a track of it was saved. */
    interface Player {
        fun save(audio: AbsAudio, path: String, state: PlayerState)
    }

    /** The player of the plugin [id]; the local player (0) has the file in the library already. */
    fun getPlayer(id: Int): Player = if (id == VkPlugin.pluginId) VkPlugin else localPlayer

    /**
     * Local tracks already sit in the library, so saving needs no further step.
     */
    private val localPlayer = object : Player {
        override fun save(audio: AbsAudio, path: String, state: PlayerState) {}
    }
}

/** The state the player starts from: the local library. */
fun Plugins.defaultState(): AbsState<*> = LibraryState()
