/*
 * Carries a bus action together with a Bundle of extras; each putExtra returns the event, so the
 * calls chain.
 */
package app.landaria.player.Datas.events

import android.os.Bundle

/**
 * An event of the app's bus: an action and its extras.
 */
class ActionEvent(private val action: String) {
    val extras = Bundle()

    fun action(): String = action

    fun putExtra(key: String, value: Boolean): ActionEvent {
        extras.putBoolean(key, value)
        return this
    }

    fun putExtra(key: String, value: Int): ActionEvent {
        extras.putInt(key, value)
        return this
    }
}
