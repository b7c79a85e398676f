package app.landaria.player.vk.plugin

import app.landaria.player.App

/**
 * Preference for broadcasting the playing VK track; off by default.
 */
object VkBroadcastSettings {

    /**
     * False when the "broadcast_vk" preference was never written.
     */
    val isBroadcastEnabled: Boolean
        get() = App.prefs().getBoolean("broadcast_vk", false)

    fun setBroadcastEnabled(enabled: Boolean) {
        App.prefs().edit()
            .putBoolean("broadcast_vk", enabled)
            .apply()
    }
}
