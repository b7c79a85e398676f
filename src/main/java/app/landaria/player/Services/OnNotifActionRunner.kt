package app.landaria.player.Services

import android.os.Build
import app.landaria.player.Helpers.TrackInfoLoader
import kotlin.jvm.internal.Ref

class OnNotifActionRunner(
        val service: PlayingService,
        val wentForeground: Ref.BooleanRef,
        val onWasFine: () -> Unit) {
    /**
     * Below API 26, or when already in the foreground, the action runs at once; otherwise the
     * track is loaded first.
     */
    fun runAction(action: () -> Unit) {
        if (PlayingService.foreground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            action()
        else
            TrackInfoLoader.load(OnNotifActionTrack(this, action)::handleTrack)
    }
}
