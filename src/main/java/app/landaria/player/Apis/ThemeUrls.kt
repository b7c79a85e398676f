package app.landaria.player.Apis

import org.json.JSONObject

/**
 * The download URL of a theme's file in the theme files JSON, for the player build that
 * [versionCodeSuffix] names.
 */
fun getThemeDownloadUrl(apkUrlsJson: String, themeName: String, versionCodeSuffix: Int): String =
        JSONObject(apkUrlsJson).getJSONObject(themeName).getString("url") + "?v=" + versionCodeSuffix
