// Stand-in for the analytics service that App.analytics reports to: it logs and records the events.
package app.landaria.player.Helpers.Analytics

import app.landaria.player.Helpers.Logger

class Analytics {
    val events = ArrayList<String>()

    fun logEvent(event: String) {
        Logger.log("analytics: $event")
        events.add(event)
    }
}
