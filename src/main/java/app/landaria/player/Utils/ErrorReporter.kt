/*
 * Single entry point for reporting throwables, forwarding each one to Logger.error.
 */
package app.landaria.player.Utils

import app.landaria.player.Helpers.Logger

/**
 * The crash reporter: here it logs the error.
 */
object ErrorReporter {
    fun report(t: Throwable) {
        Logger.error(t)
    }
}
