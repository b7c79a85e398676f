/*
 * Forwards each Throwable it receives to ErrorReporter, for use as an Rx error consumer.
 */
package app.landaria.player.Services

import app.landaria.player.Utils.ErrorReporter

import io.reactivex.functions.Consumer

object ErrorLogger : Consumer<Throwable> {
  override fun accept(it: Throwable) {
    ErrorReporter.report(it)
  }
}
