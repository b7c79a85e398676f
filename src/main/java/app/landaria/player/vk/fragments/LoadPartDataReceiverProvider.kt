/*
 * Builds a broadcast receiver that waits for the device to be online, then clears the adapter's
 * waiting flag, unregisters itself and calls loadPartData.
 */
package app.landaria.player.vk.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.landaria.player.App
import app.landaria.player.Utils.Connectivity

internal class LoadPartDataReceiverProvider(private val adapter: NewsVkFragment.NewsVkAdapter) {
	fun create(): BroadcastReceiver {
		return object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent?) {
				// Broadcasts that arrive while offline are ignored, and the receiver stays
				// registered.
				if (Connectivity.isOnline()) {
					adapter.isWaitingForConnection = false
					App.instance.unregisterReceiver(this)

					adapter.loadPartData()
				}
			}
		}
	}
}
