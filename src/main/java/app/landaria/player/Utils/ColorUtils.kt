package app.landaria.player.Utils

object ColorUtils {
    /** The colours of a surface drawn over a cover: its background and its text. */
    class ColorPair(private val backgroundColor: Int, private val textColor: Int) {
        fun backgroundColor(): Int = backgroundColor

        fun textColor(): Int = textColor
    }
}
