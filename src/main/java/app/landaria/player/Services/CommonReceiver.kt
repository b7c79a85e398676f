package app.landaria.player.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The app's manifest receiver. A player notification swiped away (it can be only while paused)
 * closes the player.
 */
class CommonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "app.landaria.player.action.notif_closed") {
            context.sendBroadcast(Intent("app.landaria.player.action.close"))
        }
    }
}
