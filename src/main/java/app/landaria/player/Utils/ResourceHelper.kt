package app.landaria.player.Utils

import androidx.annotation.StringRes
import app.landaria.player.App

object ResourceHelper {
    fun getString(@StringRes res: Int): String = App.instance.getString(res)
}
