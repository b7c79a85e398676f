/*
 * Adapts AbsListView's multi-choice callbacks to hooks without the ActionMode. Subclasses give the
 * menu resource and handle clicks in onClickActionMode with the fragment's selection, while the
 * base inflates the menu and ends the mode after a handled click.
 */
package app.landaria.player.Helpers.actioncontroller

import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.AbsListView
import app.landaria.player.Fragments.AbsTracksFragment

/**
 * The actions on the selected tracks of a track list, shown in the action mode of its selection.
 */
abstract class ActionController(val fragment: AbsTracksFragment<*, *>) : AbsListView.MultiChoiceModeListener {
    val adapter: AbsTracksFragment.TracksAdapter? get() = fragment.adapter

    abstract fun getMenuRes(): Int

    open fun onCreateActionMode(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(getMenuRes(), menu)
    }

    open fun onPrepareActionMode(menu: Menu) {}

    /**
     * The selection is read when the item is clicked.
     */
    open fun onActionItemClicked(item: MenuItem): Boolean = onClickActionMode(item.itemId, fragment.selected())

    /** Does the action [id] on the [selected] tracks; false when it is none of this controller's. */
    open fun onClickActionMode(id: Int, selected: BooleanArray): Boolean = false

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        onCreateActionMode(menu, mode.menuInflater)
        // Returning true lets every action mode start.
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        onPrepareActionMode(menu)
        // True reports the menu as updated, after the subclass's hook has run.
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val done = onActionItemClicked(item)
        // Only a handled action ends the mode; false keeps the selection open.
        if (done) mode.finish()
        return done
    }

    override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {}

    override fun onDestroyActionMode(mode: ActionMode) {}
}
