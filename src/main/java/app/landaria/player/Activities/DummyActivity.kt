/*
 * Activity that finishes inside onCreate without setting any content, so being started is its only
 * effect.
 */
package app.landaria.player.Activities

import android.app.Activity
import android.os.Bundle

/**
 * Started when the app's task is removed while the player's notification shows: it keeps the
 * process in the foreground for a moment and closes at once.
 */
class DummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
