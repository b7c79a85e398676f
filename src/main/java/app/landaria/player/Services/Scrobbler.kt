/*
 * Sends two scrobbling broadcasts, each with a different intent action. They carry the track's
 * title, album, artist, playing flag and player duration. They are sent on each notification
 * update and on each play-state change. Sending is gated by scrobbleEnabled, which is read once
 * from the scrobble preference (default false) and changed only through setScrobbleEnabled.
 */
package app.landaria.player.Services

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap

import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils

class Scrobbler(
  private val context: Context,
  pref: SharedPreferences
) : CompositeReporter.EmptyReporter() {

  private var scrobbleEnabled: Boolean =
    pref.getBoolean("scrobble", false)

  override fun onNotificationUpdate(
    track: AbsAudio,
    index: Int,
    playing: Boolean,
    count: Int,
    bitmap: Bitmap?,
    coverUrl: String?,
    colorsPair: ColorUtils.ColorPair?
  ) {
    if (scrobbleEnabled) {
      sendScrobbleBroadcasts(track, playing)
    }
  }

  override fun onPlayStateChanged(
    playing: Boolean,
    currentAudio: AbsAudio?,
    suppressNotification: Boolean
  ) {
    // A play-state change with no current audio sends nothing.
    if (!scrobbleEnabled ||
      currentAudio == null
    ) return
    sendScrobbleBroadcasts(
      currentAudio, playing
    )
  }

  private fun sendScrobbleBroadcasts(
    audio: AbsAudio, playing: Boolean
  ) {
    // Checked again here, so nothing is sent while disabled, whichever callback reaches this
    // method.
    if (!scrobbleEnabled) return
    // "secs" here and "duration" below both come from the player's duration.
    val iScrobbleDroid =
      Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS").apply {
        putExtra("playing", playing)
        putExtra("track", audio.title)
        putExtra("album", audio.album)
        putExtra("artist", audio.artist)
        putExtra(
          "secs",
          PlayingService
            .bassPlayer.duration()
        )
      }
    context.sendBroadcast(iScrobbleDroid)

    // The second broadcast also names the sending app and its package.
    val iAndroidScrobbler =
      Intent(
        "com.adam.aslfms.notify.playstatechanged"
      ).apply {
        // "state" is 0 (start) while playing and 2 (pause) otherwise.
        putExtra("state", if (playing) 0 else 2)
        putExtra("app-name", "Landaria")
        putExtra("app-package", context.packageName)
        putExtra("artist", audio.artist)
        putExtra("album", audio.album)
        putExtra("track", audio.title)
        putExtra(
          "duration",
          PlayingService
            .bassPlayer.duration()
        )
      }
    context.sendBroadcast(iAndroidScrobbler)
  }

  fun setScrobbleEnabled(value: Boolean) {
    scrobbleEnabled = value
  }
}
