package app.landaria.player.Services

import android.os.Build
import app.landaria.player.Helpers.TrackInfoLoader
import kotlin.jvm.internal.Ref

class OnNotifActionRunner(
        val service: PlayingService,
        val wentForeground: Ref.BooleanRef,
        val onWasFine: () -> Unit) {
    /**
     * Below API 26, when already in the foreground, or with no track yet (the list is restoring),
     * the action runs at once; otherwise the track is loaded first.
     */
    fun runAction(action: () -> Unit) {
        if (PlayingService.foreground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PlayingService.currentAudioOrNull() == null)
            action()
        else
            TrackInfoLoader.load(OnNotifActionTrack(this, action)::handleTrack)
    }
}
