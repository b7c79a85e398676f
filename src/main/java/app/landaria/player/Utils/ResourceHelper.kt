package app.landaria.player.Utils

import androidx.annotation.StringRes
import app.landaria.player.App

object ResourceHelper {
    fun dpToPx(dp: Int): Int = (dp * App.instance.resources.displayMetrics.density + 0.5f).toInt()

    fun getString(@StringRes id: Int): String = App.instance.getString(id)

    /** The side of a loaded cover, in pixels. */
    fun coverSize(): Int = dpToPx(200)
}
