package app.landaria.player

import app.landaria.player.Activities.BaseActivity

/**
 * Base of the main screen.
 */
abstract class AbsMainActivity : BaseActivity() {
    companion object {
        /** Keys of a theme's activation in the secure preferences: the theme's id with these. */
        const val activationStatusSuffix = "_activation_status"
        const val activationCodeSuffix = "_activation_code"
        const val activationBindSuffix = "_activation_bind"

        /** The key of the time the library was last updated; 0 has it updated anew. */
        fun updateCallback() = "library_update_time"
    }
}
