/*
 * Shows VK groups in a list. loadItems chooses between a group search and the account's cached
 * group list. onDataLoaded wraps the result in a GroupsAdapter, and clicking a row opens a
 * VkHostFragment for that group. The adapter binds each row's name, description and photo. The
 * photo goes through CoverUtils into a Fresco drawee view, with a controller built from the
 * theme's shadow drawable when the theme has one. refreshAdapter also empties Fresco's bitmap
 * memory cache.
 */
package app.landaria.player.vk.fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import app.landaria.player.Adapters.AbsAudiosAdapter
import app.landaria.player.Adapters.AbsListAdapter
import app.landaria.player.Adapters.AbsViewHolderAdapter
import app.landaria.player.R
import app.landaria.player.Utils.CoverUtils
import app.landaria.player.Utils.ResourceHelper
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.filterByQuery
import app.landaria.player.vk.api.model.Profile
import com.facebook.cache.common.CacheKey
import com.facebook.common.internal.Predicate
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Observable

class GroupsVkFragment : AbsVkFragment<Profile, GroupsVkFragment.GroupsAdapter>() {
    override fun updateTitle() {
        // A suffix is added only when the query is non-null and not blank, so query "rock" gives
        // the Groups string plus ": rock". A null, empty or whitespace-only query leaves the bare
        // title.
        setTitle(getString(R.string.Groups) + (vkState.query?.let { if (it.isNullOrBlank()) "" else ": ${vkState.query}" } ?: ""), R.attr.menu_ic_group)
    }

    /**
     * Type 20 requires a non-null vkState.query, because it is forced with !!. On the local path,
     * a null or empty query skips filtering and returns the full list.
     */
    override fun loadItems(): Observable<List<Profile>> {
        // State type 20 searches all groups; otherwise the account's own groups are loaded and filtered locally
        return (if (vkState.type == 20) VkApi.searchGroups(vkState.query!!) else loadGroups().let { if (vkState.query.isNullOrEmpty()) it else it.filterByQuery(vkState.query!!) })
    }

    override fun refreshAdapter() {
        super.refreshAdapter()
        // adapter is null until the first load finishes, and in that case nothing is cleared.
        adapter?.clearMemoryCache()
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // position indexes the current adapter's list. The adapter must already have been set by
        // onDataLoaded, or the !! throws.
        val group = adapter!!.getItem(position)
        // State type 12 opens the group's page
        showFragment(VkHostFragment().withState(vkState.fromState(12, group.name, group.id)), true)
    }

    override fun onDataLoaded(data: List<Profile>) {
        // Each load replaces the adapter with a new one over the fresh list. The fragment must be
        // attached to an activity at this point.
        adapter = GroupsAdapter(activity!!, data,listView )
    }

    class GroupViewHolder(root: View) : AbsViewHolderAdapter.BaseViewHolder(root) {
        val title: TextView = root.findViewById(R.id.textTitle)
        val subTitle: TextView = root.findViewById(R.id.textSubTitle)
        val icon: ImageView = root.findViewById(R.id.icon)
    }

    abstract class BaseGroupsAdapter(context: Context, list: List<Profile>,listView:AbsListView): AbsListAdapter<Profile, GroupViewHolder>(context, list, null,listView) {
        /**
         * Resolved once per adapter from the theme. When it is null, rows are loaded with a null
         * controller.
         */
        private val shadowDrawable = ResourceHelper.getDrawable(R.attr.list_group_vk_image_shadow, context)

        override fun clearMemoryCache() {
            // The predicate accepts every key, so every decoded bitmap is dropped, not only group
            // icons.
            Fresco.getImagePipeline().bitmapMemoryCache.removeAll(Predicate<CacheKey> { true })
        }

        override fun onBindViewHolder(position: Int, holder: GroupViewHolder) {
            setupItemClick(holder.itemView, position)
            val item = getItem(position)
            holder.title.text = item.name
            holder.subTitle.text = item.description

            // Assumes the icon in item_group is a SimpleDraweeView; any other view type throws
            // ClassCastException.
            val icon = holder.icon as SimpleDraweeView
            val controller = shadowDrawable?.let { AbsAudiosAdapter.createController(icon, it) }
            // The photo is requested at the item_group_size dimension, converted to pixels.
            CoverUtils.load(item.photo, icon, resources.getDimensionPixelSize(R.dimen.item_group_size), null, controller)
        }

        override fun onCreateViewHolder(viewType: Int, parent: ViewGroup): GroupViewHolder {
            val group = GroupViewHolder(inflate(R.layout.item_group, parent))

            val icon = group.icon as SimpleDraweeView

            // The placeholder comes from the subclass's theme attribute and is fit-centered. The
            // 1:1 aspect ratio keeps the icon square.
            icon.hierarchy.setPlaceholderImage(ResourceHelper.getDrawable(getPlaceholderAttr(), context), ScalingUtils.ScaleType.FIT_CENTER)
            icon.aspectRatio = 1f
            return group
        }

        /**
         * Theme attribute of the drawable that is shown until a group photo loads.
         */
        protected abstract fun getPlaceholderAttr(): Int
    }

    class GroupsAdapter(context: Context, list: List<Profile>,listView: AbsListView) : BaseGroupsAdapter(context, list,listView) {
        override fun getPlaceholderAttr(): Int {
            return R.attr.list_icon_group_empty
        }
    }

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // Returning true consumes the long press without doing anything.
        return true
    }
}
