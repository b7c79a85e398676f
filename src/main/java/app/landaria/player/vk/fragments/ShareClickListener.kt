/*
 * Opens the VK share dialog for a feed item and passes non-empty sharing results back to the
 * adapter.
 */
package app.landaria.player.vk.fragments

import android.view.View
import app.landaria.player.vk.api.model.Feed
import app.landaria.player.vk.dialogs.ShareVkDialog

internal class ShareClickListener(val adapter: NewsVkFragment.NewsVkAdapter, val feed: Feed,
		val holder: NewsVkFragment.TrackFooterViewHolder) :
		View.OnClickListener {
	override fun onClick(v: View) {
		ShareVkDialog.newInstance(feed.id, feed.isFromGroup || adapter.fragment.state.type == 7)
				.also {
					it.setOnSharedListener { users ->
						if (users != null && !users.isEmpty) {
							adapter.onShared(users, feed, holder)
						}
					}
				}.show(adapter.fragment.fragmentManager!!, ShareVkDialog::class.java.simpleName)
	}
}
