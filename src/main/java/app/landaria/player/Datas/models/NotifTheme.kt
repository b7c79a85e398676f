/*
 * Picks the notification's light or dark look from the night-mode bits of the current
 * configuration, and each look has its own fixed background colour.
 */
package app.landaria.player.Datas.models

import android.content.res.Configuration
import app.landaria.player.App

/**
 * The notification's base look: light, or dark while the system is in night mode.
 */
class NotifTheme(private val light: Boolean) {
    fun isLight(): Boolean = light

    fun background(): Int = if (light) -1 else -14013910

    companion object {
        fun current(): NotifTheme = NotifTheme(App.instance.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES)
    }
}
