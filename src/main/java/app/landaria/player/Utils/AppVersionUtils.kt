/*
 * Reads version data from the package manager and builds the Play page address that sharing the
 * app sends.
 */
package app.landaria.player.Utils

import android.content.Context
import android.content.pm.PackageManager
import app.landaria.player.App

object AppVersionUtils {
    /** The version code of an installed package, 0 when it is not installed. */
    fun getVersionCode(packageName: String, context: Context): Int = try {
        // versionCode is deprecated on newer API levels, so the warning is suppressed here.
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    /** The app's page on Google Play, which sharing the app sends. */
    fun getShareAppSubtitle(): String = "https://play.google.com/store/apps/details?id=" + App.instance.packageName

    /**
     * Queries the running app's own package; versionName is null when the manifest sets none.
     */
    fun versionName(context: Context): String? = context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
