/*
 * Rx consumer for Unit results that discards each value it receives.
 */
package app.landaria.player.Services

import io.reactivex.functions.Consumer

object EmptyConsumer: Consumer<Unit> {
    override fun accept(t: Unit) {}
}
