/*
 * Click handler that asks the VK API to add a playlist and, on success, updates the holder's add
 * button and flips the playlist's added flag.
 */
package app.landaria.player.vk.fragments

import android.view.View
import androidx.lifecycle.Lifecycle
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.io
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.PlaylistVk
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

internal class AddPlaylistClickListener(val adapter: NewsVkFragment.NewsVkAdapter,
	val playlist: PlaylistVk, val holder: NewsVkFragment.PlaylistViewHolder) : View.OnClickListener {
	override fun onClick(v: View) {
		// The subscription is disposed when the adapter's fragment reaches ON_DESTROY, so a late
		// reply does not touch the view.
		VkApi.addOtherPlaylist(playlist)
			.io()
			.bindUntilEvent(adapter.fragment, Lifecycle.Event.ON_DESTROY)
			.subscribe({
				// The button gets the flag's value from before the flip on the next line.
				adapter.updatePlaylistAddButton(holder.addButton,
						playlist.isAdded, true)

				playlist.isAdded = !playlist.isAdded
			}, Errors.handler())
	}
}
