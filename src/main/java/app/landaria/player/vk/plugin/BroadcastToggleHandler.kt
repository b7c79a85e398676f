/*
 * Sends the new broadcast state to VK when the user is logged in; the preference key is unused,
 * the result is discarded and errors go to the shared error handler.
 */
package app.landaria.player.vk.plugin

import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.applySchedulers
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.data.VkAccount

internal object BroadcastToggleHandler : (String, Boolean) -> Unit {

    override fun invoke(key: String, newState: Boolean) {
        if (!VkAccount.getInstance().isLoggedIn) return
        VkApi.setBroadcast(newState)
                .applySchedulers()
                .subscribe(IgnoreResultConsumer, Errors.handler())
    }
}
