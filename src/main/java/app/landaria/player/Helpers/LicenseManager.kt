/*
 * Each check reads one stored boolean per SKU from the app preferences.
 */
package app.landaria.player.Helpers

import app.landaria.player.App
import app.landaria.player.Datas.enums.ResolvedLicense

/**
 * The player's licence, from the Google Play purchases that passed verification
 * (GooglePlayPurchaseChecker.setPurchased): premium or the all-inclusive offer, which also holds
 * the custom themes.
 */
class LicenseManager {
    /**
     * Example: only purchased_landaria_all_inclusive true gives Premium; with neither flag set, or
     * none stored yet, the result is Locked.
     */
    fun resolvedLicense(): ResolvedLicense =
        if (purchased("landaria_premium") || hasCustomThemes()) ResolvedLicense.Premium else ResolvedLicense.Locked

    fun hasCustomThemes() = purchased("landaria_all_inclusive")

    /**
     * A missing key reads as false.
     */
    private fun purchased(sku: String) = App.prefs().getBoolean("purchased_$sku", false)
}
