package app.landaria.player

import app.landaria.player.Activities.BaseActivity

/**
 * Base of the main screen.
 */
abstract class AbsMainActivity : BaseActivity()
