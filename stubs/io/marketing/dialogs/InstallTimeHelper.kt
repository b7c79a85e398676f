// Stand-in for InstallTimeHelper of the marketing-dialogs library (io.marketing.dialogs), which no
// registry serves: the days since the app was first opened, kept under "time_on_first_open".
package io.marketing.dialogs

import android.content.SharedPreferences

object InstallTimeHelper {
    fun getDayLength(): Long = 24 * 60 * 60 * 1000L

    /** Days since the first open, 0 on the first day; an unset time counts as now and is saved if save. */
    fun getDayFromFirstOpen(prefs: SharedPreferences, save: Boolean = true): Int {
        var time = prefs.getLong("time_on_first_open", 0)
        if (time == 0L) {
            time = System.currentTimeMillis()
            if (save) prefs.edit().putLong("time_on_first_open", time).apply()
        }
        return ((System.currentTimeMillis() - time) / getDayLength()).toInt()
    }
}
