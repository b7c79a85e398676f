/*
 * Logs every click with its place and names; a screen opens only when an activity class is given.
 */
package app.landaria.player.Helpers.ad

import android.app.Activity
import android.content.Intent
import app.landaria.player.Helpers.Logger

/** Opens the screen of a house ad that was clicked. */
class BannerClickHandler(private val activity: Activity) {
    fun onBannerClick(name: String, place: String, activityClass: Class<*>?, dataName: String) {
        // name, place and dataName serve only this log line.
        Logger.log("ads: house ad $dataName clicked in the $place, opens $name")
        if (activityClass != null) activity.startActivity(Intent(activity, activityClass))
    }
}
