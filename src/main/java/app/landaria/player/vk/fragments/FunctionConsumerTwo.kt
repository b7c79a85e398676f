package app.landaria.player.vk.fragments

import io.reactivex.functions.Consumer

/**
 * Behaves exactly like FunctionConsumer and forwards every value, null included, to the lambda.
 */
internal class FunctionConsumerTwo(private val callback: (Any?) -> Unit): Consumer<Any?> {
    override fun accept(value: Any?) {
        callback(value)
    }
}
