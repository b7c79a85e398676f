/*
 * Builds a vertical settings section whose first child is a title TextView made in code. The rows
 * declared inside it in the layout follow that title. Its background drawable can be tinted later
 * through setColorFilter.
 */
package app.landaria.player.Views.Compound

import android.content.Context
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.landaria.player.R
import app.landaria.player.Utils.ResourceHelper

/**
 * A section of the settings: its title on a bar in the elements' colour, then its rows.
 */
class CompoundMainPref(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val textTitle = TextView(context)

    init {
        orientation = VERTICAL
        // The title is read from the CompoundPref attributes before the TypedArray is recycled; a
        // missing prefTitle leaves the text null.
        val a = context.obtainStyledAttributes(attrs, R.styleable.CompoundPref)
        textTitle.text = a.getString(R.styleable.CompoundPref_prefTitle)
        a.recycle()
        textTitle.textSize = 18f
        textTitle.setBackgroundResource(R.drawable.pref_section)
        val padding = ResourceHelper.dpToPx(8)
        textTitle.setPadding(padding, padding, padding, padding)
        // It is added during construction, so it comes before the children that inflation adds
        // afterwards.
        addView(textTitle)
    }

    fun setTitle(title: String?) {
        textTitle.text = title
    }

    fun setColorFilter(filter: ColorFilter?) {
        // The filter tints the section drawable set in init, and null clears the tint.
        textTitle.background.colorFilter = filter
    }
}
