/*
 * Answers questions about the device's network and call state by querying system services on every
 * call; nothing is cached.
 */
package app.landaria.player.Utils

import android.content.Context

import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import app.landaria.player.App

object Connectivity {
    /**
     * Null when no network is active, which every caller treats as offline.
     */
    private fun network(context: Context): NetworkInfo? =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    fun isOnline(): Boolean = network(App.instance)?.isConnected ?: false

    fun isWifi(context: Context): Boolean {
        val network = network(context)
        // A connected mobile or ethernet network gives false; only a connected Wi-Fi network
        // counts.
        return network != null && network.isConnected && network.type == ConnectivityManager.TYPE_WIFI
    }

    fun isInCall(context: Context): Boolean {
        val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        // Ringtone mode counts as well, so a call that is still ringing already blocks media
        // buttons.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE
    }

    /** Media buttons belong to the call while one goes on. */
    fun isMediaButtonBlocked(context: Context): Boolean = isInCall(context)

    object ConnectivityChecks {
        /** The device's IMEI, empty where the app may not read it. */
        @Suppress("DEPRECATION")
        fun imei(context: Context): String = try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }
}
