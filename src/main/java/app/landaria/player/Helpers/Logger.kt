package app.landaria.player.Helpers

import android.util.Log

/**
 * The app's log, under one tag.
 */
object Logger {
    private const val TAG = "Landaria"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    fun error(t: Throwable) {
        Log.e(TAG, t.message, t)
    }
}
