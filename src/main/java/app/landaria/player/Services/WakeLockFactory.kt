/*
 * Creates a partial wake lock from the power service that is not reference counted, so one release
 * frees it however many times it was acquired.
 */
package app.landaria.player.Services

import android.content.Context
import android.os.PowerManager
import app.landaria.player.App

internal val WakeLockFactory: () -> PowerManager.WakeLock = {
    val pm = App.instance.getSystemService(Context.POWER_SERVICE) as PowerManager
    pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "landaria_wake").apply {
        setReferenceCounted(false)
    }
}
