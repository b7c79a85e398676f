/*
 * Each event name is returned by a function of a nested object that groups events by area, here
 * purchases.
 */
package app.landaria.player.Helpers.Analytics

/**
 * The names of the events that the app logs to App.analytics.
 */
object AnalyticEvents {
    object Purchases {
        fun allInclusiveClicked() = "purchases_all_inclusive_clicked"
    }
}
