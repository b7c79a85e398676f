package app.landaria.player.Activities

import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's screens.
 */
abstract class BaseActivity : FragmentActivity()
