package app.landaria.player.Helpers.ad

import app.landaria.player.AbsMainActivity

/**
 * A banner controller of an ad unit: tells a failed load (with the network's error code) and a
 * loaded one (with the height of the ad in pixels).
 */
abstract class BaseAdController(
    val mainActivity: AbsMainActivity,
    val bannerId: String,
    val onFailedToLoad: (Any) -> Unit,
    val onAdLoaded: (Int) -> Unit
) : BannerController()
