/*
 * Builds an AlertDialog holding a vertical layout, with a number label above a SeekBar, filled
 * from the arguments; the label follows the bar while it moves. Only OK pushes the bar's value to
 * seekPref, and Cancel leaves the row as it was.
 */
package app.landaria.player.Dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.landaria.player.Utils.ResourceHelper
import app.landaria.player.Views.Compound.CompoundSeekPref

/**
 * Chooses the number of a CompoundSeekPref with a seek bar; OK hands it to the row.
 */
class PrefSeekDialog : DialogFragment() {
    interface PrefSeekListener {
        fun onSeekChanged(progress: Int, keyPref: String?, seekPref: CompoundSeekPref?)
    }

    /** Null in a dialog restored after recreation, which then only closes. */
    var seekPref: CompoundSeekPref? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val value = TextView(context)
        val seekBar = SeekBar(context)
        // max is set before progress so the starting value isn't clamped: with max 200 and value
        // 150, setting progress first would hold it at the default max of 100.
        seekBar.max = args.getInt("max")
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                value.text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        seekBar.progress = args.getInt("value")
        // This is needed when the value is 0: setting progress to the bar's current 0 fires no
        // change, so the listener would leave the label empty.
        value.text = seekBar.progress.toString()
        val layout = android.widget.LinearLayout(context)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        // Adds 24 dp of padding on the sides and 8 dp on top, converted to pixels.
        layout.setPadding(ResourceHelper.dpToPx(24), ResourceHelper.dpToPx(8), ResourceHelper.dpToPx(24), 0)
        layout.addView(value)
        layout.addView(seekBar)
        return AlertDialog.Builder(context).setTitle(args.getString("title")).setView(layout)
                .setPositiveButton(android.R.string.ok) { _, _ -> seekPref?.onSeekChanged(seekBar.progress) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    companion object {
        fun newInstance(key: String, title: String, value: Int, max: Int) = PrefSeekDialog().apply {
            arguments = Bundle().apply {
                putString("key", key)
                putString("title", title)
                putInt("value", value)
                putInt("max", max)
            }
        }
    }
}
