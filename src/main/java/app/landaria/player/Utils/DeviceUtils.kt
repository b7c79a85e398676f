/*
 * Reads the device's Android ID, and returns an empty string when there is none.
 */
package app.landaria.player.Utils

import android.provider.Settings
import app.landaria.player.App

object DeviceUtils {
    fun androidId(): String = Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
