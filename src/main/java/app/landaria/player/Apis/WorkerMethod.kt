/*
 * Maps the worker server's web-socket request kinds to their method keys.
 */
package app.landaria.player.Apis

/**
 * The requests that the worker server sends over its web socket, by their "method" key.
 */
enum class WorkerMethod(private val key: String) {
    LYRICS("lyrics");

    fun key() = key
}
