/*
 * Completion action that shows the success message when a stream finishes, such as the VK cache
 * clear.
 */
package app.landaria.player.vk.plugin

import app.landaria.player.R
import app.landaria.player.Utils.Messages

import io.reactivex.functions.Action

internal object SuccessToastAction : Action {

    @Throws(Exception::class)
    override fun run() {
        Messages.show(R.string.successfully)
    }
}
