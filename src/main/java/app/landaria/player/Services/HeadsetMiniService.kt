/*
 * Registers one receiver for headset plugs and bluetooth ACL connections for the service's
 * lifetime; a qualifying event, allowed by its preference, starts PlayingService with the play
 * action.
 */
package app.landaria.player.Services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import app.landaria.player.App

/**
 * Runs while the playing service doesn't (below API 26) and starts playback when a headset is
 * plugged in or a bluetooth device connects, as the two options say.
 */
class HeadsetMiniService : Service() {

    private val receiver = object : BroadcastReceiver() {
        // the sticky HEADSET_PLUG delivered on registering is not a new plug
        private var stickySkipped = false

        override fun onReceive(context: Context, intent: Intent) {
            val plugged = when (intent.action) {
                Intent.ACTION_HEADSET_PLUG -> {
                    // Example: a headset already in at start gives a sticky state 1 that is
                    // skipped; a later plug-in with state 1 starts playback.
                    val skip = !stickySkipped
                    stickySkipped = true
                    // State 1 means plugged in; the headset option defaults to on, the bluetooth
                    // one below to off.
                    !skip && intent.getIntExtra("state", 0) == 1 && App.prefs().getBoolean(headsetKey, true)
                }
                else -> App.prefs().getBoolean(bluetoothKey, false)
            }
            if (plugged) {
                startService(Intent(context, PlayingService::class.java).setAction("app.landaria.player.action.play"))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED")
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val headsetKey = "headsetplug"
        const val bluetoothKey = "bluetoothplug"
    }
}
