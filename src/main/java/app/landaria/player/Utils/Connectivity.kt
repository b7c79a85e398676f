package app.landaria.player.Utils

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import app.landaria.player.App

object Connectivity {
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean =
            (App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    class ConnectivityChecks {
        companion object {
            /** The device's IMEI, empty where the app may not read it. */
            @Suppress("DEPRECATION")
            fun imei(context: Context): String = try {
                (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
            } catch (e: SecurityException) {
                ""
            }
        }
    }
}
