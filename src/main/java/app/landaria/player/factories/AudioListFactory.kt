/*
 * Reads the remote configuration flag on every call.
 */
package app.landaria.player.factories

import app.landaria.player.AppConfig

object AudioListFactory {
    /** Whether interstitials may come twice as often: a switch of the configuration. */
    fun shouldHalveAdInterval(): Boolean = AppConfig.remoteConfig().getBoolean("ads_halve_interval")
}
