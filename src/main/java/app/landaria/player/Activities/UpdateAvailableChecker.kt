/*
 * Compares the theme version read from the APK URL JSON with the installed build, so only a
 * strictly greater version counts as an update. UpdateRequiredException also counts as one, and
 * any other failure is reported and treated as no update.
 */
package app.landaria.player.Activities

import app.landaria.player.Apis.models.StoreEntryData
import app.landaria.player.Apis.models.UpdateRequiredException
import app.landaria.player.Utils.ErrorReporter

internal class UpdateAvailableChecker(private val themeBuildVersion: Int, private val themeId: String) {

    fun isUpdateAvailable(json: String): Boolean {
        return try {
            StoreEntryData.getThemeVersion(json, themeId) > themeBuildVersion
        } catch (e: UpdateRequiredException) {
            true
        } catch (e: Exception) {
            ErrorReporter.report(e)
            false
        }
    }

}
