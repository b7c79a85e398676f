/*
 * Robolectric tests of MainActivity. One checks that the launcher intent resolves to it and shows
 * the five-section menu. The other checks that the library list takes the layout animation chosen
 * in preferences unless power saving is on. Each test builds the activity, drives it through taps
 * and the main looper, then ends its lifecycle.
 */
package app.landaria.player

import android.content.Intent
import android.view.animation.AlphaAnimation
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherIntentOpensTheMenuOfSections() {
        val app = RuntimeEnvironment.getApplication() as App
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Resolved through the package manager, so the manifest's launcher filter is what is
        // checked.
        val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, component)

        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val activity = controller.get()
        // Set once the activity has resumed.
        assertTrue(app.isInForeground)
        val menu = activity.getMenuFragment().view as ListView
        // Reads the menu items in adapter order.
        val sections = (0 until menu.adapter.count).map { menu.adapter.getItem(it) }
        assertEquals(listOf("Library", "VK", "Theme store", "Settings", "Sleep timer"), sections)
        controller.pause().stop().destroy()
    }

    @Test
    fun listsTakeTheChosenAnimationButNoneUnderPowerSavingsNoAnimations() {
        val app = RuntimeEnvironment.getApplication() as App
        // commit() writes synchronously, so both values are in place when the activity reads them;
        // the scan folder gives the library something to list.
        App.prefs().edit().putStringSet("scanfolder2", setOf(app.cacheDir.path)).putInt("animatelist_pos", 1).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Goes back to the menu and opens the library again, so the list is rebuilt and reads the
        // animation preference anew.
        fun library(): ListView {
            // popBackStackImmediate returns false once the stack is empty.
            while (controller.get().supportFragmentManager.popBackStackImmediate()) Unit
            (controller.get().getMenuFragment().view as ListView).let { it.performItemClick(it, 0, 0) }
            // Runs the fragment transaction that the tap queued.
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            val list = controller.get().supportFragmentManager.findFragmentById(R.id.menu_container)!!.view as ListView
            StandIns.waitFor { list.adapter != null }
            return list
        }
        // Animation position 1 gives an alpha animation.
        assertTrue(library().layoutAnimation.animation is AlphaAnimation)
        App.prefs().edit().putBoolean("powersaving", true).commit()
        // With power saving on, the rebuilt list has no layout animation at all.
        assertNull(library().layoutAnimation)
        controller.pause().stop().destroy()
    }
}
