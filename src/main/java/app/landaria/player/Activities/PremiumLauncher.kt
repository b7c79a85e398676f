/*
 * Shows the premium-purchased message and then finishes the activity it is given, as BuyActivity
 * does after a purchase.
 */
package app.landaria.player.Activities

import android.app.Activity
import app.landaria.player.R
import app.landaria.player.Utils.Messages

/**
 * Runs once premium is bought: thanks the user and closes the offer.
 */
object PremiumLauncher {
    fun onPurchased(activity: Activity) {
        Messages.show(R.string.premium_purchased)
        activity.finish()
    }
}
