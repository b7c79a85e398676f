/*
 * Adapts a Kotlin lambda to an RxJava Consumer and forwards each accepted value unchanged.
 */
package app.landaria.player.vk.fragments

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val callback: (Any?) -> Unit): Consumer<Any?> {
    override fun accept(value: Any?) {
        callback(value)
    }
}
