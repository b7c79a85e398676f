package app.landaria.player.vk.plugin

import io.reactivex.functions.Consumer

// Discards the result of a stream
internal object IgnoreResultConsumer : Consumer<Boolean> {

    /**
     * Used where only the request's side effect matters.
     */
    override fun accept(t: Boolean) {
    }
}
