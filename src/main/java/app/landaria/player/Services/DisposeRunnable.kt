/*
 * Destroys all web view controllers only when the service is not running and the main activity is
 * not started; otherwise it only logs both flags.
 */
package app.landaria.player.Services

import app.landaria.player.AppConfig
import app.landaria.player.Helpers.Logger
import app.landaria.player.MainActivity
import app.landaria.player.vk.api.AbsWebViewController

internal object DisposeRunnable : Runnable {
    override fun run() {
        Logger.log("disposeRunnable fired " + AppConfig.isServiceRunning() + ", isActivityStarted = " + MainActivity.isActivityStarted())

        if (!AppConfig.isServiceRunning() && !MainActivity.isActivityStarted()) {
            AbsWebViewController.destroyAll()
        }
    }
}
