/*
 * Shows playback controls over the lock screen by flagging its window and hosting a
 * PlaybackFragment.
 */
package app.landaria.player.Activities

import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import app.landaria.player.Fragments.PlaybackFragment
import app.landaria.player.R

/**
 * Shown over the lock screen while the player's notification shows: the current track and its
 * controls.
 */
class LockScreenActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        setContentView(R.layout.activity_lock_screen)
        // A recreated activity gets its fragment back from the saved state, so adding one here as
        // well would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.playback_container, PlaybackFragment()).commit()
        }
    }
}
