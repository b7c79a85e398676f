/*
 * BaseAdapter that creates a view holder once per row view, stores it in the view's tag under
 * R.id.view_holder and reuses it when the view is recycled. Subclasses only create and bind
 * holders.
 */
package app.landaria.player.Adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.landaria.player.R

/**
 * An adapter whose rows keep their views in a view holder, made once a row view.
 */
abstract class AbsViewHolderAdapter<VH : AbsViewHolderAdapter.BaseViewHolder>(val context: Context) : BaseAdapter() {
    open class BaseViewHolder(val itemView: View)

    val resources: Resources get() = context.resources

    abstract fun onCreateViewHolder(viewType: Int, parent: ViewGroup): VH

    abstract fun onBindViewHolder(position: Int, holder: VH)

    fun inflate(layout: Int, parent: ViewGroup): View = LayoutInflater.from(context).inflate(layout, parent, false)

    /**
     * Ids are positions, so an item's id changes when the item moves.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    @Suppress("UNCHECKED_CAST")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view without this tag, or no view at all, gets a new holder of the position's
        // view type. The unchecked cast assumes that tagged views came from this adapter.
        val holder = convertView?.getTag(TAG) as VH?
                ?: onCreateViewHolder(getItemViewType(position), parent).also { it.itemView.setTag(TAG, it) }
        // Binding runs on every call, whether the holder is new or reused.
        onBindViewHolder(position, holder)
        return holder.itemView
    }

    companion object {
        private val TAG = R.id.view_holder
    }
}
