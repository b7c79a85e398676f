/*
 * A Runnable that starts the given service intent, but only if the app is in the foreground when
 * it runs.
 */
package app.landaria.player.Services

import android.content.Context
import android.content.Intent

import app.landaria.player.App

class ServiceStarter(
    private val context: Context,
    private val intent: Intent
) : Runnable {
  override fun run() {
    if (App.instance.isInForeground) {
      context.startService(intent)
    }
  }
}
