/*
 * Converts units and reads values from the current theme. Every attribute getter goes through
 * resolveAttr and returns a default (null, 0, false or black) when the theme lacks the attribute.
 */
package app.landaria.player.Utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.StringRes
import app.landaria.player.App

object ResourceHelper {
    /**
     * Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, and adding 0.5 gives 32.
     */
    fun dpToPx(dp: Int): Int = (dp * App.instance.resources.displayMetrics.density + 0.5f).toInt()

    fun getString(@StringRes id: Int): String = App.instance.getString(id)

    /**
     * References are resolved, so data and resourceId describe the final value, not an
     * intermediate attribute.
     */
    private fun resolveAttr(attr: Int, context: Context): TypedValue? =
            TypedValue().takeIf { context.theme.resolveAttribute(attr, it, true) }

    /** The integer array that the theme's attribute names; null when the theme has none. */
    fun getIntArrayAttr(attr: Int, context: Context): IntArray? =
            resolveAttr(attr, context)?.let { context.resources.getIntArray(it.resourceId) }

    /**
     * Converts a dimension attribute to whole pixels for the current display, or 0 without one.
     */
    fun getAttrDimension(attr: Int, context: Context): Int =
            resolveAttr(attr, context)?.let { TypedValue.complexToDimensionPixelSize(it.data, context.resources.displayMetrics) } ?: 0

    fun getAttrDrawable(attr: Int, context: Context): Drawable? = getDrawable(attr, context)

    /** The side of a loaded cover, in pixels. */
    fun coverSize(): Int = dpToPx(200)

    /** The theme's colour for [attr]; black when the theme has none. */
    fun getAttrColor(attr: Int, context: Context): Int = resolveAttr(attr, context)?.data ?: 0xff000000.toInt()

    /**
     * Any non-zero data counts as true.
     */
    fun getAttrBoolean(attr: Int, context: Context): Boolean = resolveAttr(attr, context)?.let { it.data != 0 } ?: false

    /**
     * 0 means no resource.
     */
    fun getAttrResourceId(attr: Int, context: Context): Int = resolveAttr(attr, context)?.resourceId ?: 0

    /**
     * That 0 is checked first, so a missing attribute gives null instead of a failed load.
     */
    fun getDrawable(attr: Int, context: Context): Drawable? =
            getAttrResourceId(attr, context).takeIf { it != 0 }?.let { context.getDrawable(it) }
}
