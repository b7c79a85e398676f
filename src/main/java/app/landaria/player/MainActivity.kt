package app.landaria.player

import android.os.Bundle
import app.landaria.player.Fragments.LibraryFragment
import app.landaria.player.Fragments.MenuFragment
import app.landaria.player.Fragments.PlaybackFragment
import app.landaria.player.Services.DisposeRunnableFactory

/**
 * The launcher activity: the main screen with the menu of the app's sections and the playback
 * panel.
 */
class MainActivity : AbsMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        created = true
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.menu_container, MenuFragment(), MenuFragment::class.java.simpleName)
                    .add(R.id.playback_container, PlaybackFragment())
                    .commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        activityStarted = true
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    override fun onStop() {
        activityStarted = false
        // frees the hidden web views once neither this screen nor the player runs
        App.mainHandler().post(DisposeRunnableFactory())
        super.onStop()
    }

    override fun onDestroy() {
        created = false
        super.onDestroy()
    }

    fun getMenuFragment(): MenuFragment =
            supportFragmentManager.findFragmentById(R.id.menu_container) as MenuFragment

    fun getPlaybackFragment(): PlaybackFragment? =
            supportFragmentManager.findFragmentById(R.id.playback_container) as PlaybackFragment?

    /** Opens the section at `position` of the menu. */
    fun openSection(position: Int) {
        if (position == 0) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.menu_container, LibraryFragment())
                    .addToBackStack(null)
                    .commit()
        }
    }

    companion object {
        @Volatile
        private var created = false
        @Volatile
        private var visible = false
        @Volatile
        private var activityStarted = false

        fun isCreated(): Boolean = created

        fun isVisible(): Boolean = visible

        fun isActivityStarted(): Boolean = activityStarted
    }
}
