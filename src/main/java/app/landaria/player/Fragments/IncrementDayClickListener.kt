/*
 * Click handler for the developer menu that makes the install look one day older. It moves the
 * stored first-open time back by one day length, then shows the recomputed day count in the given
 * item's subtitle.
 */
package app.landaria.player.Fragments

import android.view.View

import app.landaria.player.App
import app.landaria.player.Utils.Messages
import app.landaria.player.Views.Compound.CompoundItemPref

import io.marketing.dialogs.InstallTimeHelper

internal class IncrementDayClickListener(private val dayFromInstall: CompoundItemPref) : View.OnClickListener {
    override fun onClick(v: View?) {
        var openTime = App.prefs().getLong("time_on_first_open", 0)
        // A missing value (0) is treated as opening now, so the first click puts first open
        // exactly one day ago.
        if (openTime == 0L) {
            openTime = System.currentTimeMillis()
        }
        // move the first open time one day back
        openTime -= InstallTimeHelper.getDayLength()
        App.prefs().edit().putLong("time_on_first_open", openTime).apply()
        Messages.show("success")
        dayFromInstall.setSubTitle("Day from install: ${InstallTimeHelper.getDayFromFirstOpen(App.prefs(), false)}")
    }

}
