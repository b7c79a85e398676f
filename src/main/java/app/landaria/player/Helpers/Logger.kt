/*
 * Each method forwards to one android.util.Log level: log to info, debug to debug, and the error
 * overloads to error.
 */
package app.landaria.player.Helpers

import android.util.Log

/**
 * The app's log, through android.util.Log under one tag.
 */
object Logger {
    private const val TAG = "Landaria"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun error(message: String, t: Throwable) {
        Log.e(TAG, message, t)
    }

    fun error(t: Throwable) {
        // The throwable's toString, which holds its class name and message, serves as the text.
        Log.e(TAG, t.toString(), t)
    }
}
