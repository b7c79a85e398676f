/*
 * Gives screens a layout hook and some helpers: onCreateView inflates getLayoutId and passes the
 * view to initView, and showFragment swaps screens in the menu_container area. The two extension
 * functions build or edit a fragment's arguments in place.
 */
package app.landaria.player.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.landaria.player.MainActivity
import app.landaria.player.R

/** A screen of the main activity's section area. */
open class BaseFragment : Fragment() {
    /** The layout of the screen, which initView binds; 0 for a screen that makes its own view. */
    open fun getLayoutId(): Int = 0

    open fun initView(view: View, savedInstanceState: Bundle?) {}

    /**
     * A layout of 0 falls back to the Fragment default, and initView is then not called.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            if (getLayoutId() == 0) super.onCreateView(inflater, container, savedInstanceState)
            else inflater.inflate(getLayoutId(), container, false).also { initView(it, savedInstanceState) }

    /**
     * Null when the fragment is not attached.
     */
    fun getMainActivity(): MainActivity? = activity as MainActivity?

    open fun setProgressVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.progress)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Shows [fragment] in the section area in place of this screen. */
    fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = requireActivity().supportFragmentManager.beginTransaction().replace(R.id.menu_container, fragment)
        // Without the back stack, Back does not return to this screen.
        if (addToBackStack) transaction.addToBackStack(null)
        // commit only schedules the swap; it has not happened when this returns.
        transaction.commit()
    }
}

/** Sets the fragment's arguments to a new bundle filled by [block]. */
fun <F : Fragment> F.withArguments(block: Bundle.() -> Unit): F = apply { arguments = Bundle().apply(block) }

/** Edits the fragment's arguments, made when there are none. */
fun Fragment.editArguments(block: Bundle.() -> Unit) {
    arguments = (arguments ?: Bundle()).apply(block)
}
