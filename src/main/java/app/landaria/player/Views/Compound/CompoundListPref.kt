/*
 * Shows a settings row whose subtitle mirrors a choice among a string array's entries, and edits
 * that choice in an AlertDialog opened on tap. In single mode a tap in the dialog saves at once
 * and closes it. In multiple mode the checked positions gather in a set and are saved only on OK.
 * Both modes read and write App.prefs() directly.
 */
package app.landaria.player.Views.Compound

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.landaria.player.App
import app.landaria.player.R

/**
 * A row that offers the entries of prefEntries. The choice is saved as its text under the key and
 * as its position under key_pos; with prefMultiple, the checked positions are saved under key_check.
 */
class CompoundListPref(context: Context, attrs: AttributeSet?) : CompoundItemPref(context, attrs), View.OnClickListener {
    private val entries = resources.getStringArray(entriesRes)
    /**
     * The TypedArray is recycled right after prefMultiple is read, so the mode is fixed for the
     * row's life.
     */
    private val multiple = context.obtainStyledAttributes(attrs, R.styleable.CompoundPref).run {
        getBoolean(R.styleable.CompoundPref_prefMultiple, false).also { recycle() }
    }

    init {
        if (multiple) {
            showChecked(checkedPositions())
        } else {
            // getOrNull turns a saved position outside the entries, such as 5 with three entries,
            // into a null subtitle instead of a crash.
            setSubTitle(entries.getOrNull(App.prefs().getInt(key + "_pos", defaultValue)))
        }
        setOnClickListener(this)
    }

    /** The checked positions, all of them when none were saved. */
    private fun checkedPositions() = App.prefs().getStringSet(key + "_check", entries.indices.map { it.toString() }.toSet())!!

    /**
     * Entries keep array order whatever the set's order: with entries A, B, C and checked {"2",
     * "0"}, the subtitle is "A, C".
     */
    private fun showChecked(checked: Set<String>) = setSubTitle(entries.filterIndexed { i, _ -> i.toString() in checked }.joinToString(", "))

    override fun onClick(v: View) {
        val prefs = App.prefs()
        val builder = AlertDialog.Builder(context).setTitle(textTitle.text)
        if (multiple) {
            // This is a copy edited by the checkboxes, so cancelling the dialog leaves the saved
            // set as it was.
            val checked = checkedPositions().toMutableSet()
            builder.setMultiChoiceItems(entries, BooleanArray(entries.size) { it.toString() in checked }) { _, which, isChecked ->
                if (isChecked) checked.add(which.toString()) else checked.remove(which.toString())
            }.setPositiveButton(android.R.string.ok) { _, _ ->
                prefs.edit().putStringSet(key + "_check", checked).apply()
                showChecked(checked)
            }
        } else {
            // The saved position is preselected. A tap stores both the text and its position, so
            // the subtitle and the next preselection agree.
            builder.setSingleChoiceItems(entries, prefs.getInt(key + "_pos", defaultValue)) { dialog, which ->
                prefs.edit().putString(key, entries[which]).putInt(key + "_pos", which).apply()
                setSubTitle(entries[which])
                dialog.dismiss()
            }
        }
        builder.show()
    }
}
