/*
 * Runs the stored callback only when the emitted value is true.
 */
package app.landaria.player.Activities

import io.reactivex.functions.Consumer

internal class DelayedUpdateCallback(private val callback: () -> Unit) : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        if (t) callback()
    }
}
