package app.landaria.player.vk.plugin

import io.reactivex.functions.Consumer

// Swallows errors of streams whose failure needs no handling
internal object IgnoreErrorConsumer : Consumer<Throwable> {

    /**
     * Passed as onError so failures are not reported as unhandled.
     */
    override fun accept(t: Throwable) {
    }
}
