/*
 * Lists an owner's playlists as plain text rows and keeps the loaded list, so a tapped row opens
 * that playlist's tracks as a type-18 page.
 */
package app.landaria.player.vk.fragments

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.PlaylistVk
import io.reactivex.Observable

/** An owner's playlists; a tap opens one's tracks (type 18). */
class PlaylistsVkFragment : AbsVkFragment<PlaylistVk, ArrayAdapter<String>>() {
    private var playlists: List<PlaylistVk> = emptyList()

    override fun loadItems(): Observable<List<PlaylistVk>> = VkApi.getPlaylists(state.ownerId)

    override fun onDataLoaded(data: List<PlaylistVk>) {
        playlists = data
        // Each row reads "title (count)", e.g. "Road (12)"; rows and playlists come from the same
        // list in the same order, so positions match.
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, data.map { "${it.title} (${it.count})" })
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val playlist = playlists[position]
        showFragment(TracksVkFragment().withState(state.copy(type = 18, ownerId = playlist.ownerId,
                playlistId = playlist.id, title = playlist.title)), true)
    }
}
