/*
 * Runs each buffering callback through settings, login and playback checks, then posts a broadcast
 * task for the current VK track on the main handler.
 */
package app.landaria.player.vk.plugin

import app.landaria.player.App
import app.landaria.player.Services.CompositeReporter
import app.landaria.player.Services.PlayingService
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.data.VkAccount

/**
 * Reporter hooked into [PlayingService]'s playback callbacks. Overrides only `onTrackBuffered`
 * to broadcast the current VK track when broadcasting is enabled.
 */
class VkPlaybackListener : CompositeReporter.EmptyReporter() {

    override fun onTrackBuffered(
        buffering: Boolean,
        totalTime: Int,
        position: Int,
        bitrate: Int,
        sampleRate: Int
    ) {
        if (!VkBroadcastSettings.isBroadcastEnabled) return
        if (!VkAccount.getInstance().isLoggedIn) return

        // A loaded but paused track is skipped; when no music is loaded yet, this check passes.
        if (PlayingService.musicLoaded && !PlayingService.isPlaying) return
        // Guards against an index past the playlist end, for example index 3 in a 3-item playlist
        // returns here.
        if (PlayingService.playlist.size() <= PlayingService.currentIndex) return

        val current = PlayingService.currentAudio() as? VkAudio ?: return
        App.mainHandler().post(BroadcastRunnable(current))
    }
}
