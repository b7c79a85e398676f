/*
 * Runs a fixed action whenever an Rx error arrives, ignoring the throwable.
 */
package app.landaria.player.Services

import io.reactivex.functions.Consumer

internal class ActionOnErrorConsumer(private val action: () -> Unit): Consumer<Throwable> {
    override fun accept(t: Throwable) {
        action.invoke()
    }
}
