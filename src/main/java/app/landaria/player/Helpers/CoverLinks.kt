package app.landaria.player.Helpers

import android.content.Context
import app.landaria.player.App

/**
 * Which cover file belongs to which track file, by type of link.
 */
class CoverLinks {
    private val preferences = App.instance.getSharedPreferences("cover_links", Context.MODE_PRIVATE)

    fun save(type: Int, trackPath: String, coverPath: String) {
        preferences.edit().putString("$type:$trackPath", coverPath).apply()
    }
}
