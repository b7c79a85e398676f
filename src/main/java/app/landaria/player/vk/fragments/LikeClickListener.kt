package app.landaria.player.vk.fragments

import android.view.View
import androidx.lifecycle.Lifecycle
import app.landaria.player.Adapters.AbsViewHolderAdapter
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.io
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.Feed
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref

internal class LikeClickListener(val adapter: NewsVkFragment.NewsVkAdapter,
		val disposableRef: Ref.ObjectRef<Disposable?>,
		val feed: Feed,
		val holder: AbsViewHolderAdapter.BaseViewHolder,
		val likesRef: Ref.IntRef,
		val likedRef: Ref.BooleanRef, val feedId: String) : View.OnClickListener {
	/**
	 * Toggles the like optimistically, then confirms or reverts it with the server result.
	 */
	override fun onClick(v: View) {
		// Cancels any pending request so that rapid taps don't let an older response overwrite a
		// newer one.
		if (disposableRef.element?.isDisposed == false) {
			disposableRef.element?.dispose()
		}

		// The like is shown at once and rolled back if the request fails
		feed.isLiked = !feed.isLiked
		feed.likes = feed.likes + (if(feed.isLiked) 1 else -1)
		adapter.bindLikes(feed, holder as NewsVkFragment.TrackFooterViewHolder)

		disposableRef.element = VkApi.likeUpdate(feed.id, feed.isLiked)
				.io()
				.bindUntilEvent(adapter.fragment, Lifecycle.Event.ON_DESTROY)
				.subscribe({ r ->
					if (r != null) {
						// These refs hold the last server-confirmed state, which a later failed
						// request restores.
						likesRef.element = r.likesAmount
						likedRef.element = r.liked

						adapter.applyLikeResult(r, feed)

						// Rebinds only if the holder still shows this feed, since recycled views
						// may now display another item.
						if (feedId == (holder as NewsVkFragment.TrackFooterViewHolder).rootView.tag) {
							adapter.bindLikes(feed, holder as NewsVkFragment.TrackFooterViewHolder)
						}
					}
				}, { error ->
					feed.isLiked = likedRef.element
					feed.likes = likesRef.element
					if (feedId == (holder as NewsVkFragment.TrackFooterViewHolder).rootView.tag) {
						adapter.bindLikes(feed, holder as NewsVkFragment.TrackFooterViewHolder)
					}
					Errors.handler()(error)
				})
	}
}
