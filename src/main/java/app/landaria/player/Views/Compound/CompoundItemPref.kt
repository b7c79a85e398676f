/*
 * Lays out a settings row as a horizontal LinearLayout: a weighted column of title and subtitle,
 * followed by whatever widgets a subclass adds. The constructor reads the row's styled attributes
 * once, so subclass init blocks can rely on key, defaultValue, entriesRes and max. setEnabled
 * passes the state on to both texts and to every widget after the column.
 */
package app.landaria.player.Views.Compound

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.landaria.player.R
import app.landaria.player.Utils.ResourceHelper

/**
 * A row of the settings: a title and a subtitle, and at the end the widget of a subclass. The
 * subclasses keep their value in the default preferences under the row's key (attribute prefKey).
 */
open class CompoundItemPref(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Empty when the layout sets no prefKey.
     */
    protected val key: String
    protected val defaultValue: Int
    protected val entriesRes: Int
    /**
     * prefMax, 100 when the layout does not set it.
     */
    protected val max: Int
    val textTitle = TextView(context)
    val textSubTitle = TextView(context)

    init {
        // The typed array is recycled right after its values are read, before any view is built.
        val a = context.obtainStyledAttributes(attrs, R.styleable.CompoundPref)
        key = a.getString(R.styleable.CompoundPref_prefKey) ?: ""
        defaultValue = a.getInt(R.styleable.CompoundPref_prefDefault, 0)
        entriesRes = a.getResourceId(R.styleable.CompoundPref_prefEntries, 0)
        max = a.getInt(R.styleable.CompoundPref_prefMax, 100)
        textTitle.text = a.getString(R.styleable.CompoundPref_prefTitle)
        a.recycle()
        textTitle.textSize = 16f
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(textTitle)
        texts.addView(textSubTitle)
        // Width 0 with weight 1 lets the column fill the space that the widgets at the end leave.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val padding = ResourceHelper.dpToPx(12)
        setPadding(padding, padding, padding, padding)
        // Lets the row take presses and show its pressed state even before a click listener is
        // set.
        isClickable = true
    }

    fun setTitle(title: String?) {
        textTitle.text = title
    }

    fun setSubTitle(subTitle: String?) {
        textSubTitle.text = subTitle
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        textTitle.isEnabled = enabled
        textSubTitle.isEnabled = enabled
        // Starts at 1 to skip the text column, which is child 0 and whose two texts are switched
        // above; every later child is a widget added by a subclass.
        for (i in 1 until childCount) getChildAt(i).isEnabled = enabled
    }
}
