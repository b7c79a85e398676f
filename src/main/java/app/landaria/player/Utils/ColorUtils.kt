/*
 * Colour helpers for the playback surfaces: a tint filter, and the background and text pair that
 * PaletteUtils derives from a cover.
 */
package app.landaria.player.Utils

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

object ColorUtils {
    /** Tints with [color], keeping the drawn alpha. */
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

    /** The colours of a surface drawn over a cover: its background and its text. */
    class ColorPair(private val backgroundColor: Int, private val textColor: Int) {
        fun backgroundColor(): Int = backgroundColor

        fun textColor(): Int = textColor
    }
}
