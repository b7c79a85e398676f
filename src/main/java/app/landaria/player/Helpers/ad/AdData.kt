package app.landaria.player.Helpers.ad

/** A house ad of the app itself: its texts, icon, and the screen that its click opens. */
class AdData(
    val title: String,
    val advertiser: String,
    val callToAction: String,
    val iconRes: Int,
    val activityClass: Class<*>?,
    val name: String = title
)
