/*
 * Shows VK posts page by page, asking loadFeed for the parameters that suit the state's type.
 * NewsVkAdapter flattens each post into rows: its text, one row per track, its playlist if any,
 * and a footer, plus one ad row after the first page. Each track is also appended to the adapter's
 * VkAudios, and the track row keeps that index, so the inherited TracksAdapter draws and plays the
 * tracks as one list. Paging is pulled by the list: binding the last row calls loadPartData, which
 * sends nextFrom as the cursor and waits for connectivity when offline.
 */
package app.landaria.player.vk.fragments

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.landaria.player.Adapters.AbsViewHolderAdapter
import app.landaria.player.App
import app.landaria.player.Helpers.ad.AdController
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.Utils.Connectivity
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.io
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.Feed
import app.landaria.player.vk.api.model.ItemsResponse
import app.landaria.player.vk.api.model.PlaylistVk
import app.landaria.player.vk.dialogs.ShareVkDialog
import app.landaria.player.vk.plugin.VkAudios
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

/**
 * Posts of VK, page by page: the news (21), the favourite posts (22), a wall (7, 9, 12) or a
 * hashtag's posts (17). A post shows its text with its hashtags, its tracks, its playlist, and its
 * likes and shares; its tracks play as one list.
 */
open class NewsVkFragment : TracksVkFragment() {
    /** A page of posts from [startFrom]. */
    fun loadFeed(startFrom: String?): Observable<ItemsResponse<Feed>> = VkApi.getNews(
            state.ownerId.takeIf { state.type == 7 || state.type == 9 || state.type == 12 }, state.type == 22,
            state.query.takeIf { state.type == 17 }, startFrom)

    /**
     * Returns null in place of the MultipleActionVkController that TracksVkFragment creates.
     */
    override fun createController() = null

    override fun refreshAdapter() {
        // The first page is asked for here, because an adapter with no rows has nothing to bind,
        // so getView would never reach the last row and trigger paging.
        adapter = NewsVkAdapter(this).also { it.loadPartData() }
    }

    override fun updateTitle() {
        // Only the hashtag page sets a title, the query with its '#' put back: query "rock" shows
        // "#rock".
        if (state.type == 17) setTitle("#${state.query}", 0)
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // playlistAt is non-null only on a playlist row; every other row, tracks included, goes to
        // TracksVkFragment's handling.
        val playlist = (adapter as NewsVkAdapter).playlistAt(position)
        if (playlist != null) {
            // Opens the playlist as a type-18 page of the same state; TracksVkFragment.loadItems
            // rebuilds a PlaylistVk from the owner, id and title carried here.
            showFragment(TracksVkFragment().withState(state.copy(type = 18, ownerId = playlist.ownerId,
                    playlistId = playlist.id, title = playlist.title)), true)
        } else super.onItemClick(adapterView, view, position, id)
    }

    /**
     * Held in the view's plain tag, where getView puts it and bindPlaylist reads it.
     */
    class PlaylistViewHolder(root: View) : AbsViewHolderAdapter.BaseViewHolder(root) {
        val title: TextView = root.findViewById(R.id.textTitle)
        val image: ImageView = root.findViewById(R.id.icon)
        val addButton: TextView = root.findViewById(R.id.addButton)
    }

    /**
     * Held under R.id.view_holder rather than the plain tag, because bindFooter overwrites the
     * plain tag with the post's id.
     */
    class TrackFooterViewHolder(val rootView: View) : AbsViewHolderAdapter.BaseViewHolder(rootView) {
        val likes: TextView = rootView.findViewById(R.id.textLikes)
        val shares: TextView = rootView.findViewById(R.id.textShares)
    }

    /** One row: a post's text, one of its tracks (its index in the list of tracks), its playlist, its footer, or the ad banner. */
    private class Row(val type: Int, val feed: Feed, val track: Int = -1)

    /**
     * Starts from an empty VkAudios tied to the fragment's state; onPage appends every post's
     * tracks to it, so the superclass sees one growing list.
     */
    class NewsVkAdapter(val fragment: NewsVkFragment) : TracksAdapter(fragment.requireContext(), VkAudios(emptyList(), fragment.state)) {
        /**
         * Rows in display order: list position n is rows[n].
         */
        private val rows = ArrayList<Row>()
        /**
         * The cursor for the next page: null for the first request, and after a page null means
         * there are no more.
         */
        private var nextFrom: String? = null
        /**
         * Guards against a second request while one is pending, since every bind of the last row
         * calls loadPartData.
         */
        private var isLoading = false
        private var isEnd = false
        /**
         * Set once the connectivity receiver is registered, so repeated calls while offline
         * register only one.
         */
        var isWaitingForConnection = false
        private val hashTagColored = DescriptionHashTagColored(context)
        private val hashTagColor = DescriptionHashTagColor(context)
        private val playlistImage = PlaylistImageDefaultId(context)
        private val addButtonColored = PlaylistButtonOpenColored(context)
        private val tickColored = PlaylistIcTickColored(context)
        private val showMoreColored = PlaylistShowMoreColored(context)
        private val switcherOffset = ImageSwitcherOffset()
        /** The feed's one ad banner (the feed ad id), requested once; hidden until an ad loads. */
        val adBanner: AsyncSubject<AdController.DialogAdBanner> = AsyncSubject.create()
        /**
         * The one view returned for the ad row, hidden until a banner loads.
         */
        private val adSlot = FrameLayout(context).apply { visibility = View.GONE }

        init {
            // Built inside fromCallable so that a failure, such as a null adController, goes to
            // the error consumer instead of throwing from the adapter's constructor.
            Observable.fromCallable { (fragment.activity as MainActivity).adController!!.DialogAdBanner(adSlot, adSize = 1, container = fragment) }
                    .subscribe(AdBannerSubjectConsumer(adBanner), SubjectErrorConsumer(adBanner))
            // AsyncSubject emits only on completion, so the banner is shown once it is ready;
            // binding to ON_DESTROY keeps a late banner from being shown after the fragment is
            // gone.
            adBanner.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY).subscribe({ it.show() }, AdmobErrorLogger)
        }

        /** Loads the next page; offline, it waits for the connection to come back. */
        fun loadPartData() {
            // Nothing to do while a page is pending or after a page came back without nextFrom.
            if (isLoading || isEnd) return
            // Offline, the request is not made at all; the receiver registered on the application
            // context is what brings paging back when the connection returns.
            if (!Connectivity.isOnline()) {
                if (!isWaitingForConnection) {
                    isWaitingForConnection = true
                    App.instance.registerReceiver(LoadPartDataReceiverProvider(this).create(),
                            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                }
                return
            }
            // Set before the request, so the last-row binds that follow do nothing until the page
            // or error arrives.
            isLoading = true
            // loadFeed is called now with the current cursor; on error isLoading is cleared and
            // isEnd stays false, so the next bind of the last row asks for the same page again.
            Observable.just(Unit).flatMap(ReturnObservableMapper(fragment.loadFeed(nextFrom))).io()
                    .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                    .subscribe(FunctionConsumer { onPage(it as ItemsResponse<*>) },
                            FunctionConsumer { isLoading = false; Errors.handler()(it as Throwable) })
        }

        private fun onPage(page: ItemsResponse<*>) {
            // A post with two tracks and a playlist becomes rows of types 0, 1, 1, 2, 3, in that
            // order.
            page.items.forEach { item ->
                val feed = item as Feed
                rows.add(Row(0, feed))
                feed.audios.forEach {
                    // The index is read before the add, so it is the position the track takes:
                    // with 5 tracks already loaded, this post's two tracks get 5 and 6.
                    rows.add(Row(1, feed, audioList.size()))
                    (audioList as VkAudios).audios.add(it)
                }
                if (feed.playlist != null) rows.add(Row(2, feed))
                rows.add(Row(3, feed))
            }
            // The ad row is added once, at the end of the first non-empty page; later pages go
            // after it. Row needs a feed, so it borrows the last post's.
            if (rows.isNotEmpty() && rows.none { it.type == 4 }) rows.add(Row(4, rows.last().feed))
            nextFrom = page.nextFrom
            // A page without nextFrom is the last: loadPartData returns early from then on.
            isEnd = nextFrom == null
            isLoading = false
            notifyDataSetChanged()
        }

        /**
         * Null for every row that is not a playlist row.
         */
        fun playlistAt(position: Int): PlaylistVk? = rows[position].takeIf { it.type == 2 }?.feed?.playlist

        /**
         * -1 marks a row without a track and becomes null; track rows give their index in
         * audioList, not their row position.
         */
        override fun trackIndex(position: Int): Int? = rows[position].track.takeIf { it >= 0 }

        override fun getCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int = rows[position].type

        /**
         * Five row types, 0 to 4, as getItemViewType returns, so a recycled convertView always
         * comes from a row of the same type.
         */
        override fun getViewTypeCount(): Int = 5

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = rows[position]
            // Binding the last row asks for the next page; loadPartData ignores it while loading
            // or at the end.
            if (position == rows.size - 1) loadPartData()
            return when (row.type) {
                0 -> ((convertView ?: View.inflate(context, R.layout.item_news_text, null)) as TextView).apply {
                    text = describe(row.feed.text)
                    movementMethod = LinkMovementMethod.getInstance()
                }
                // The track is drawn by TracksAdapter at its index in audioList, which differs
                // from the row position.
                1 -> super.getView(row.track, convertView, parent)
                // Only a newly inflated view gets its holder; a recycled one already carries it in
                // its tag.
                2 -> bindPlaylist(row.feed.playlist!!, convertView ?: View.inflate(context, R.layout.item_news_playlist, null)
                        .apply { tag = PlaylistViewHolder(this) })
                // The same adSlot view is returned for the ad row whatever convertView is.
                4 -> adSlot
                else -> (convertView ?: View.inflate(context, R.layout.item_news_footer, null)
                        .apply { setTag(R.id.view_holder, TrackFooterViewHolder(this)) }).also { bindFooter(row.feed, it) }
            }
        }

        /** The text with its hashtags, each of which opens its posts, coloured when the theme says so. */
        private fun describe(text: String): SpannableString {
            val spannable = SpannableString(text)
            val finder = HashTagIndexFinder(text)
            var start = text.indexOf('#')
            while (start >= 0) {
                val end = finder.findNextHashTagIndex(start, charArrayOf(' ', ',', '.', '!', '?', '\n'), text.length)
                // The span needs at least one character after the '#', so a tag whose end is start
                // + 1, a lone '#', gets none.
                if (end > start + 1) {
                    spannable.setSpan(HashTagClickableSpan(this, text.substring(start, end)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The colour span is added on top of the clickable one only when the theme
                    // asks for coloured hashtags.
                    if (hashTagColored.isDescriptionHashTagColored) {
                        spannable.setSpan(ForegroundColorSpan(hashTagColor.descriptionHashTagColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                start = text.indexOf('#', end)
            }
            return spannable
        }

        private fun bindPlaylist(playlist: PlaylistVk, view: View): View {
            val holder = view.tag as PlaylistViewHolder
            holder.title.text = playlist.title
            // An id of 0 leaves the image the layout already has.
            if (playlistImage.playlistImageDefaultId != 0) holder.image.setImageResource(playlistImage.playlistImageDefaultId)
            // No animation when a row is bound, only after a tap.
            updatePlaylistAddButton(holder.addButton, playlist.isAdded, false)
            holder.addButton.setOnClickListener(AddPlaylistClickListener(this, playlist, holder))
            return view
        }

        /** Shows whether the playlist is added: after a tap ([animate]) the state from before it is given, and the other one shown. */
        fun updatePlaylistAddButton(button: TextView, isAdded: Boolean, animate: Boolean) {
            // After tapping a playlist that was not added, isAdded false with animate true shows
            // playlist_added.
            val added = if (animate) !isAdded else isAdded
            button.setText(if (added) R.string.playlist_added else R.string.playlist_add)
            button.isSelected = if (added) tickColored.isPlaylistIcTickColored else addButtonColored.isPlaylistButtonOpenColored
            button.isActivated = showMoreColored.isPlaylistShowMoreColored
            if (animate) {
                // Starts shifted by the offset and slides back to 0.
                button.translationX = switcherOffset.imageSwitcherOffset
                button.animate().translationX(0f).start()
            }
        }

        private fun bindFooter(feed: Feed, view: View) {
            val holder = view.getTag(R.id.view_holder) as TrackFooterViewHolder
            // The plain tag now holds the post id, which is why the holder is kept under
            // R.id.view_holder.
            view.tag = feed.id
            bindLikes(feed, holder)
            holder.likes.setOnClickListener(LikeClickListener(this, feed, holder, feed.id))
            holder.shares.setOnClickListener(ShareClickListener(this, feed, holder))
        }

        fun bindLikes(feed: Feed, holder: TrackFooterViewHolder) {
            holder.likes.text = context.getString(R.string.likes, feed.likes)
            // A liked post's likes text is drawn selected.
            holder.likes.isSelected = feed.isLiked
            holder.shares.text = context.getString(R.string.shares, feed.shares)
        }

        fun applyLikeResult(result: LikeRepostInfo, feed: Feed) {
            // An empty result leaves the post as it was; otherwise all three values are replaced,
            // and the views show them after the next bindLikes.
            if (result.isEmpty()) return
            feed.likes = result.likesAmount
            feed.isLiked = result.liked
            feed.shares = result.sharedAmount
        }

        fun onShared(users: ShareVkDialog.Users, feed: Feed, holder: TrackFooterViewHolder) {
            // Shares grow by one per user chosen: 3 shares and 2 users give 5; the footer is then
            // redrawn.
            feed.shares += users.ids.size
            bindLikes(feed, holder)
        }
    }
}
