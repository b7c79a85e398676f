/*
 * Reapplies a saved equalizer value from preferences to the player's current equalizer index,
 * skipping the call when nothing was saved.
 */
package app.landaria.player.Services

import app.landaria.player.App

internal object EqualizerRestoreRunnable: Runnable {
    override fun run() {
        // 100 means that no value was saved
        val lastPos = App.prefs().getInt("equal21", 100)
        if (lastPos != 100)
            PlayingService.bassPlayer.setEqualizerValue(PlayingService.bassPlayer.equalizerIndex(), lastPos)
    }
}
