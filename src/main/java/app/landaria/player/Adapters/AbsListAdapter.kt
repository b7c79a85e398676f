/*
 * Adapter over a fixed list: it counts and returns items from that list and can route taps on a
 * row's inner view to the list's item-click handling.
 */
package app.landaria.player.Adapters

import android.content.Context
import android.view.View
import android.widget.AbsListView

/**
 * An adapter of a list of items.
 */
abstract class AbsListAdapter<T, VH : AbsViewHolderAdapter.BaseViewHolder>(context: Context, val list: List<T>,
        emptyView: View?, private val listView: AbsListView) : AbsViewHolderAdapter<VH>(context) {
    override fun getCount(): Int = list.size

    override fun getItem(position: Int): T = list[position]

    /** Frees the images that the rows hold in memory. */
    open fun clearMemoryCache() {}

    /** A tap on [view] is a tap on the list's row [position]. */
    fun setupItemClick(view: View, position: Int) {
        // performItemClick calls the AbsListView's OnItemClickListener as if the row itself were
        // tapped, passing the row's id.
        view.setOnClickListener { listView.performItemClick(it, position, getItemId(position)) }
    }
}
