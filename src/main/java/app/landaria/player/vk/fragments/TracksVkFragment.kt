/*
 * Loads the tracks of a VK page by its state: a playlist's for type 18, otherwise the owner's
 * tracks, narrowed in the saved tabs to those downloaded. The list becomes a TracksAdapter over a
 * VkAudios tied to the same state, and MultipleActionVkController handles the actions on them.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.Fragments.AbsTracksFragment
import app.landaria.player.Helpers.actioncontroller.ActionController
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.PlaylistVk
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.helpers.MultipleActionVkController
import app.landaria.player.vk.plugin.VkAudios
import app.landaria.player.vk.plugin.VkState
import io.reactivex.Observable

/**
 * The tracks of a VK page: an owner's tracks, those of them that are kept (the saved tabs), or a
 * playlist's (type 18).
 */
open class TracksVkFragment : AbsTracksFragment<VkAudio, VkState>() {
    override val state: VkState get() = pageState()

    override fun createController(): ActionController? = MultipleActionVkController(this)

    override fun loadItems(): Observable<List<VkAudio>> =
            if (state.type == 18) VkApi.getPlaylistTracks(PlaylistVk(state.playlistId, state.ownerId, state.title ?: ""))
            else VkApi.getAudios(state.ownerId, 0).map { if (state.isCacheMode) it.filter { a -> a.isDownloaded(true) } else it }

    override fun onDataLoaded(data: List<VkAudio>) {
        adapter = TracksAdapter(requireContext(), VkAudios(data, state))
    }
}
