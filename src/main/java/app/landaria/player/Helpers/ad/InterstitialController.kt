/*
 * Implemented by the AdMob and Audience Network interstitial controllers.
 */
package app.landaria.player.Helpers.ad

/** A full-screen ad of one network, loaded as it is created and shown on request. */
interface InterstitialController {
    fun isLoaded(): Boolean

    fun show()

    fun onDestroy()
}
