/*
 * Describes a store theme from the server's listing and keeps its activation in the secure
 * preferences, under keys made of the theme id plus suffixes from AbsMainActivity; the companion
 * reads a theme's version from the theme files JSON.
 */
package app.landaria.player.Apis.models

import app.landaria.player.AbsMainActivity
import app.landaria.player.Helpers.securePreferences
import org.json.JSONObject

/**
 * A theme of the store as the server lists it. [type] is "paid" or "free"; [skus] are its Google Play
 * products, the current one last; [packageNames] are the packages of its installable builds.
 */
class StoreEntryData(
        val id: String = "",
        val title: String = "",
        val description: String = "",
        val type: String = "free",
        val skus: List<String> = emptyList(),
        val currencyCode: String? = null,
        val packageNames: List<String> = emptyList()
) {
    /**
     * The current product is the last SKU, and it is null when the theme lists none.
     */
    val sku: String?
        get() = skus.lastOrNull()

    /** Activated on this device by a code or a bind, as the licence server last confirmed. */
    val isActivated: Boolean
        get() = securePreferences().getString(id + AbsMainActivity.activationStatusSuffix) == "ok"

    /**
     * Clears both the status and the stored code, so isActivated reads false afterwards.
     */
    fun resetActivation() {
        securePreferences().remove(id + AbsMainActivity.activationStatusSuffix)
        securePreferences().remove(id + AbsMainActivity.activationCodeSuffix)
    }

    companion object {
        /**
         * The store's version of [themeId] in the theme files JSON. Throws UpdateRequiredException when
         * the server marks the installed builds of the theme as needing an update.
         */
        fun getThemeVersion(json: String, themeId: String): Int {
            val theme = JSONObject(json).getJSONObject(themeId)
            // A missing update_required key reads as false.
            if (theme.optBoolean("update_required")) {
                throw UpdateRequiredException(themeId)
            }
            // getInt throws JSONException when version is absent, as getJSONObject does for an
            // unknown theme id.
            return theme.getInt("version")
        }
    }
}
