package app.landaria.player.Datas.models

import app.landaria.player.App

/**
 * The notification's base look: a light or dark background ("notif_theme" preference).
 */
class NotifTheme(private val light: Boolean) {
    fun isLight(): Boolean = light

    fun background(): Int = if (light) -1 else -14013910

    companion object {
        fun current(): NotifTheme = NotifTheme(App.prefs().getInt("notif_theme", 0) == 0)
    }
}
