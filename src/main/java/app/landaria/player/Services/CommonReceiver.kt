/*
 * Turns the notification-closed broadcast into the app's close broadcast, and offers helpers that
 * tag server requests and site addresses with the package name and the default locale's language.
 */
package app.landaria.player.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.landaria.player.App
import io.marketing.dialogs.PostParams
import java.util.Locale

/**
 * The app's manifest receiver. A player notification swiped away (it can be only while paused)
 * closes the player.
 */
class CommonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every other action is ignored.
        if (intent.action == "app.landaria.player.action.notif_closed") {
            context.sendBroadcast(Intent("app.landaria.player.action.close"))
        }
    }

    /**
     * Both helpers read package and language on each call, so a locale change shows in the next
     * request or address.
     */
    companion object {
        /** The parameters that every request to the app's server carries: the app and the language. */
        fun addParams(params: PostParams) {
            params.add("package", App.instance.packageName)
            // Language only, such as en, with no country.
            params.add("lang", Locale.getDefault().language)
        }

        /** The address of a page of the app's site (host and path), with the same parameters. */
        fun buildSiteUrl(page: String): String = Uri.parse("https://$page").buildUpon()
                .appendQueryParameter("package", App.instance.packageName)
                .appendQueryParameter("lang", Locale.getDefault().language).build().toString()
    }
}
