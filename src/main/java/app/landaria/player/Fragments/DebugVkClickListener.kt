/*
 * Click handler for the developer menu that turns on VK web view debugging and confirms this with
 * a long toast. If at most three days have passed since first open, it first stores the current
 * time plus MainActivity.getTimeForDayFromInstall(4) as time_on_first_open.
 */
package app.landaria.player.Fragments

import android.view.View
import android.widget.Toast

import app.landaria.player.App
import app.landaria.player.MainActivity
import app.landaria.player.Utils.Messages
import app.landaria.player.vk.api.AbsWebViewController

import io.marketing.dialogs.InstallTimeHelper

internal object DebugVkClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        if (InstallTimeHelper.getDayFromFirstOpen(App.prefs()) <= 3) {
            App.prefs().edit()
                    .putLong("time_on_first_open",
                            System.currentTimeMillis() + MainActivity.getTimeForDayFromInstall(4)).apply()
        }
        AbsWebViewController.getSettings().setDebugEnabled(true)
        Messages.show("Отладка ВК включена", Toast.LENGTH_LONG)
    }
}
