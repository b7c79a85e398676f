/*
 * Opens addresses through ACTION_VIEW intents. openUrl starts the activity and turns a missing
 * handler into a toast instead of a crash. rateApp tries the store URI first and falls back to the
 * web page.
 */
package app.landaria.player.Utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.landaria.player.R

/**
 * Opens links in the apps that take them; with newTask, in a task of their own.
 */
object AppLinksUtils {
    /**
     * True when some installed activity would handle the intent.
     */
    fun canResolve(context: Context, intent: Intent): Boolean = intent.resolveActivity(context.packageManager) != null

    fun openIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    fun openUrl(activity: Activity, url: String, newTask: Boolean) {
        val intent = openIntent(url)
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Messages.show(R.string.fnct_not_available)
        }
    }

    /** The app's page in the store app, else on Google Play's site. */
    fun rateApp(activity: Activity, packageName: String, newTask: Boolean) {
        val market = openIntent("market://details?id=$packageName")
        // The store intent's own address is passed on, so openUrl rebuilds the same intent and can
        // add the newTask flag to it.
        openUrl(activity, if (canResolve(activity, market)) market.dataString!!
                else "https://play.google.com/store/apps/details?id=$packageName", newTask)
    }
}
