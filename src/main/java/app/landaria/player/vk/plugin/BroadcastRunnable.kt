package app.landaria.player.vk.plugin

import app.landaria.player.Utils.subscribeSilently
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.VkAudio

import io.reactivex.schedulers.Schedulers

/**
 * Fire-and-forget broadcast of the currently-playing VK track on the io scheduler.
 */
internal class BroadcastRunnable(private val audio: VkAudio) : Runnable {

    override fun run() {
        // Nothing observes the result; subscribing on io keeps the request off the calling thread.
        VkApi.broadcastVk(audio)
            .subscribeOn(Schedulers.io())
            .subscribeSilently()
    }
}
