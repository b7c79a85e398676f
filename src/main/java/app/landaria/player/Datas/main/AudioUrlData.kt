/*
 * Pairs a track with its resolved address; only http and https addresses count as remote, and
 * subclasses decide through retryOnError whether a failed load is tried again.
 */
package app.landaria.player.Datas.main

import app.landaria.player.Helpers.BassPlayer

/**
 * A track with the address it plays from.
 */
open class AudioUrlData<T : AbsAudio>(private val audio: T, private val url: String) {
    fun audio(): T = audio

    fun url(): String = url

    fun isRemote(): Boolean = url.startsWith("http://") || url.startsWith("https://")

    /** Whether the failed load is worth one more try; a file or fixed address is not. */
    open fun retryOnError(e: BassPlayer.BassException): Boolean = false
}
