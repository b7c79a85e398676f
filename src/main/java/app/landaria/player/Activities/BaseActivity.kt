/*
 * Base activity that, before the framework's own onCreate, switches resources to the chosen
 * language and sets the requested orientation from the settings. Both helpers are static, so other
 * code can reapply them to any activity.
 */
package app.landaria.player.Activities

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.landaria.player.App
import app.landaria.player.Fragments.PrefFragment
import java.util.Locale

/**
 * Base of the app's screens: they open in the language (when one is chosen) and with the rotation
 * of the settings.
 */
abstract class BaseActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs only when a language has been saved; otherwise the device locale stays. It comes
        // before super.onCreate, so layouts that subclasses inflate after it use the chosen
        // language.
        if (App.prefs().contains("language")) setLocaleForLanguage(this)
        updateOrientation(this, false)
        super.onCreate(savedInstanceState)
    }

    companion object {
        /** Puts the activity's and the app's resources in the language of the settings. */
        fun setLocaleForLanguage(activity: Activity) {
            // Both the activity's and the application's resources are updated, so strings read
            // through either context follow the setting.
            for (resources in listOf(activity.resources, activity.applicationContext.resources)) {
                val configuration = Configuration(resources.configuration)
                configuration.setLocale(Locale(PrefFragment.getLanguage()))
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
        }

        /**
         * With "disable_auto_rotate", keeps the screen in its current orientation (lockCurrent) or
         * its natural one; else lets it rotate.
         */
        fun updateOrientation(activity: Activity?, lockCurrent: Boolean) {
            // A null activity is left alone. For example, "disable_auto_rotate" on with
            // lockCurrent false gives NOSENSOR, the natural orientation.
            activity?.requestedOrientation = when {
                !App.prefs().getBoolean("disable_auto_rotate", false) -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                lockCurrent -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
                else -> ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
            }
        }
    }
}
