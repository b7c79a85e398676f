/*
 * Keeps a partial wake lock held while playback is reported as playing and releases it otherwise,
 * driven by both play-state and notification updates. Destroy releases it with no held check.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils

class WakeLockStateReporter : CompositeReporter.EmptyReporter() {

    /**
     * Created lazily by WakeLockFactory on first use, so the power service is not touched until an
     * event reads it.
     */
    val wakeLock by lazy(WakeLockFactory)

    override fun onPlayStateChanged(playing: Boolean, track: AbsAudio?, suppressNotification: Boolean) {
        super.onPlayStateChanged(playing, track, suppressNotification)
        setWakeLockHeld(playing)
    }

    fun setWakeLockHeld(held: Boolean) {
        if (held) {
            if (!wakeLock.isHeld) {
                // held for at most three hours
                wakeLock.acquire(10800000L)
            }
        } else {
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike setWakeLockHeld, this skips the isHeld check; reading wakeLock here creates it if
        // no earlier event did.
        wakeLock.release()
    }

    override fun onNotificationUpdate(track: AbsAudio, index: Int, playing: Boolean, count: Int, cover: Bitmap?, coverUrl: String?, colorPair: ColorUtils.ColorPair?) {
        super.onNotificationUpdate(track, index, playing, count, cover, coverUrl, colorPair)
        setWakeLockHeld(playing)
    }
}
