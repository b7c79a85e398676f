package app.landaria.player.vk.api.model

import app.landaria.player.Datas.main.AbsAudio

/**
 * A VK track: its address comes from one of two sources (1, or -1 after 1 failed).
 */
abstract class VkAudio : AbsAudio() {
    private var urlSource = 1
    private var urlError = false

    fun urlSource(): Int = urlSource

    fun setUrlSource(source: Int) {
        urlSource = source
    }

    fun hasUrlError(): Boolean = urlError

    fun resetUrlError() {
        urlError = false
    }

    /** Makes the track ready to be shown in the notification. */
    abstract fun prepareForNotification()
}
