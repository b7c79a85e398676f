/*
 * Runs a fixed no-argument action on each RestoredState delivered; the state value itself is never
 * read.
 */
package app.landaria.player.Services

import app.landaria.player.Datas.states.RestoredState
import io.reactivex.functions.Consumer

internal class ActionOnStateConsumer(private val action: () -> Unit): Consumer<RestoredState> {
    override fun accept(t: RestoredState) {
        action.invoke()
    }
}
