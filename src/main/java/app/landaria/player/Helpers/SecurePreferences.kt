/*
 * A private preferences file named secure; each securePreferences() call wraps the same store, as
 * the platform keeps one SharedPreferences per name.
 */
package app.landaria.player.Helpers

import android.content.Context
import android.content.SharedPreferences
import app.landaria.player.App

/**
 * The licence and activation data (codes, binds, activation states), kept apart from the settings.
 */
class SecurePreferences(private val prefs: SharedPreferences) {
    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * apply changes memory at once and writes to disk later.
     */
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}

fun securePreferences() = SecurePreferences(App.instance.getSharedPreferences("secure", Context.MODE_PRIVATE))
