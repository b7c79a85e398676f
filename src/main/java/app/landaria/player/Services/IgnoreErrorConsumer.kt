/*
 * Rx error consumer that swallows every throwable without logging or reporting it.
 */
package app.landaria.player.Services

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
