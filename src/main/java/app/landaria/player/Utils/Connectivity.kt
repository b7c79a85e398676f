package app.landaria.player.Utils

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.landaria.player.App

object Connectivity {
    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
    }

    fun isOnline(): Boolean =
            capabilities(App.instance)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

    fun isWifi(context: Context): Boolean =
            capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false

    fun isInCall(context: Context): Boolean {
        val mode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE
    }

    /** Media buttons belong to the call while one goes on. */
    fun isMediaButtonBlocked(context: Context): Boolean = isInCall(context)
}
