/*
 * Reads the player's effective speed percent and turns it into a factor; for example, 150 gives
 * 1.5.
 */
package app.landaria.player.Fragments.equalizer

import app.landaria.player.Services.PlayingService

object EqualizerHelper {
    /** The playback speed that the effects set, 1 for normal. */
    fun effectPlayback(): Float = PlayingService.bassPlayer.speed() / 100f
}
