/*
 * Shows the palette strings as a single-choice list. A tap parses the chosen entry, formats it as
 * hex text and passes the colour, the text and the position to the listener, then closes the
 * dialog.
 */
package app.landaria.player.Dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.landaria.player.R

/**
 * Picks the elements' colour from the palette (R.array.picker_colors); the current colour is
 * checked, else the entry at selectedPos. The colour's text has its alpha only withAlpha.
 */
class ColorPickerDialog : DialogFragment() {
    interface ColorPickerListener {
        fun onColorPicked(color: Int, stringColor: String, selectedPos: Int)
    }

    private var listener: ColorPickerListener? = null

    fun setColorPickerListener(listener: ColorPickerListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val colors = resources.getStringArray(R.array.picker_colors)
        // This is -1 when no palette entry parses to the passed colour, and the selection then
        // falls back to selectedPos.
        val current = colors.indexOfFirst { Color.parseColor(it) == args.getInt("color") }
        return AlertDialog.Builder(context).setTitle(R.string.elements_color)
                .setSingleChoiceItems(colors, if (current >= 0) current else args.getInt("selectedPos")) { dialog, which ->
                    val color = Color.parseColor(colors[which])
                    // Example: red parsed from a six-digit entry is 0xFFFF0000, which gives
                    // "#FFFF0000" with alpha and, masked to the low 24 bits, "#FF0000" without it.
                    val text = if (args.getBoolean("withAlpha")) String.format("#%08X", color)
                    else String.format("#%06X", color and 0xFFFFFF)
                    // The listener is a plain field that the arguments don't keep, so in a
                    // recreated dialog it is null and a tap only closes the dialog.
                    listener?.onColorPicked(color, text, which)
                    dialog.dismiss()
                }.create()
    }

    companion object {
        fun newInstance(color: Int, selectedPos: Int, withAlpha: Boolean) = ColorPickerDialog().apply {
            arguments = Bundle().apply {
                putInt("color", color)
                putInt("selectedPos", selectedPos)
                putBoolean("withAlpha", withAlpha)
            }
        }
    }
}
