package app.landaria.player

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager

/**
 * The Application the manifest names: holds the app-wide instance and preferences, and counts the
 * started activities to tell whether the app is in the foreground.
 */
class App : Application(), Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    val isInForeground: Boolean
        get() = startedActivities > 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        lateinit var instance: App
            private set

        fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
    }
}
