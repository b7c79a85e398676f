/*
 * Forwards every throwable received on an Rx error path to ErrorReporter.
 */
package app.landaria.player.Services

import app.landaria.player.Utils.ErrorReporter
import io.reactivex.functions.Consumer

object ErrorLogConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ErrorReporter.report(t)
    }
}
