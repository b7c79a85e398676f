/*
 * Toggles a like on a feed item. The item and its footer update at once, and then the change goes
 * to the VK API. A reply stores and applies the server's count and flag. A failure restores the
 * last confirmed values. A new click disposes any request still running.
 */
package app.landaria.player.vk.fragments

import android.view.View
import androidx.lifecycle.Lifecycle
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.io
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.Feed
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.disposables.Disposable

internal class LikeClickListener(val adapter: NewsVkFragment.NewsVkAdapter,
		val feed: Feed,
		val holder: NewsVkFragment.TrackFooterViewHolder,
		val feedId: String) : View.OnClickListener {
	private var disposable: Disposable? = null
	/**
	 * These start from the feed's values, so a failure before any reply restores the state at
	 * creation.
	 */
	private var likes = feed.likes
	private var liked = feed.isLiked

	override fun onClick(v: View) {
		if (disposable?.isDisposed == false) {
			disposable?.dispose()
		}

		// The like is shown at once and rolled back if the request fails
		feed.isLiked = !feed.isLiked
		// For example, 10 likes and not liked becomes liked with 11.
		feed.likes = feed.likes + (if(feed.isLiked) 1 else -1)
		adapter.bindLikes(feed, holder)

		disposable = VkApi.likeUpdate(feed.id, feed.isLiked)
				.io()
				.bindUntilEvent(adapter.fragment, Lifecycle.Event.ON_DESTROY)
				.subscribe({ r ->
					if (r != null) {
						// These fields hold the last server-confirmed state, which a later failed
						// request restores.
						likes = r.likesAmount
						liked = r.liked

						adapter.applyLikeResult(r, feed)

						// The holder may have been recycled for another feed, so it is redrawn
						// only while its tag still matches this feed.
						if (feedId == holder.rootView.tag) {
							adapter.bindLikes(feed, holder)
						}
					}
				}, { error ->
					feed.isLiked = liked
					feed.likes = likes
					if (feedId == holder.rootView.tag) {
						adapter.bindLikes(feed, holder)
					}
					Errors.handler()(error)
				})
	}
}
