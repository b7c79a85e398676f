/*
 * Runs a media change check against the application context and logs the result. A changes
 * notification, given the added, count and removed values, is shown only when the result's count
 * is above zero.
 */
package app.landaria.player.Services

import app.landaria.player.App
import app.landaria.player.Helpers.CheckMediaChangeWorker
import app.landaria.player.Helpers.Logger
import java.util.concurrent.Callable

object CheckMediaChangeCallable: Callable<Unit> {
    override fun call() {
        val result = CheckMediaChangeWorker.checkChanges(App.instance)
        Logger.log("worker: work is done in ContentObserver, result = $result")
        if (result.count > 0)
            CheckMediaChangeWorker.showChangesNotification(result.added, result.count, result.removed, App.instance)
    }
}
