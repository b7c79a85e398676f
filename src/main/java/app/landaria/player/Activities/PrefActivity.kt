package app.landaria.player.Activities

import app.landaria.player.AbsMainActivity

/**
 * The screen that hosts the settings (PrefFragment), which it gives their look: the elements'
 * colour and power saving.
 */
abstract class PrefActivity : AbsMainActivity() {
    fun isPowerSavingEnabled() = powerSavingEnabled

    /** Tells the listeners the elements' current colour. */
    fun refreshColors() = colorFilterListeners.toList().forEach { it.applyColorFilter(colorFilter) }
}
