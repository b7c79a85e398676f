/*
 * Adapts UpdateAvailableChecker into an Rx Function, so each loaded JSON string maps to update
 * availability.
 */
package app.landaria.player.Activities

import io.reactivex.functions.Function

internal class UpdateCheckMapper(private val updateChecker: UpdateAvailableChecker) : Function<String, Boolean> {
    override fun apply(it: String): Boolean {
        return updateChecker.isUpdateAvailable(it)
    }
}
