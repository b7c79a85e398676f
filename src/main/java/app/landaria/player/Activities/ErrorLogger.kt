/*
 * Sends every Throwable from a stream's error channel to ErrorReporter.report.
 */
package app.landaria.player.Activities

import app.landaria.player.Utils.ErrorReporter

import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ErrorReporter.report(t)
    }
}
