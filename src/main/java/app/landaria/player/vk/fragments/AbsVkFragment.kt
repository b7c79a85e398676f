/*
 * Binds a VK page to its fragment: withState stores a VkState in the arguments under "state" and
 * pageState reads it back, so withState must run before state is first read.
 */
package app.landaria.player.vk.fragments

import android.widget.BaseAdapter
import androidx.fragment.app.Fragment
import app.landaria.player.Fragments.AbsListFragment
import app.landaria.player.Fragments.editArguments
import app.landaria.player.vk.plugin.VkState

/** A list screen of a VK page, whose state its arguments hold. */
abstract class AbsVkFragment<T, A : BaseAdapter> : AbsListFragment<T, A, VkState>() {
    override val state: VkState get() = pageState()
    val vkState: VkState get() = state
}

fun <F : Fragment> F.withState(state: VkState): F = apply { editArguments { putSerializable("state", state) } }

fun Fragment.pageState(): VkState = arguments!!.getSerializable("state") as VkState
