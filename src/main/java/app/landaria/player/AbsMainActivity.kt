package app.landaria.player

import android.graphics.ColorFilter
import app.landaria.player.Activities.BaseActivity

/**
 * Base of the main screen.
 */
abstract class AbsMainActivity : BaseActivity() {
    /** Told of the theme's colour filter when it changes. */
    interface MainActivityListener {
        fun applyColorFilter(filter: ColorFilter?)
    }

    private val colorFilterListeners = ArrayList<MainActivityListener>()

    fun addColorFilterListener(listener: MainActivityListener) {
        colorFilterListeners.add(listener)
    }

    fun removeColorFilterListener(listener: MainActivityListener) {
        colorFilterListeners.remove(listener)
    }

    companion object {
        /** Keys of a theme's activation in the secure preferences: the theme's id with these. */
        const val activationStatusSuffix = "_activation_status"
        const val activationCodeSuffix = "_activation_code"
        const val activationBindSuffix = "_activation_bind"

        /** The theme's main colour, and the filter that tints controls with it (none: their own colours). */
        var mainColor: Int = 0xff3f51b5.toInt()
        var colorFilter: ColorFilter? = null
    }
}
