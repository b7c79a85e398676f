/*
 * Click handler for the developer menu that calls MarketingDialogManager.disableForNow on the app
 * prefs, then confirms with a long toast.
 */
package app.landaria.player.Fragments

import android.view.View
import android.widget.Toast

import app.landaria.player.App
import app.landaria.player.Utils.Messages

import io.marketing.dialogs.MarketingDialogManager

internal object ResetMarketingClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        MarketingDialogManager.disableForNow(App.prefs())
        Messages.show("Reset marketing dialog finished", Toast.LENGTH_LONG)
    }
}
