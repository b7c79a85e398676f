package app.landaria.player.vk.api

/**
 * Base of the controllers that run a site in a hidden WebView; destroyAll frees them all.
 */
abstract class AbsWebViewController {
    init {
        synchronized(controllers) { controllers.add(this) }
    }

    abstract fun destroy()

    companion object {
        private val controllers = ArrayList<AbsWebViewController>()

        fun destroyAll() {
            val all = synchronized(controllers) { controllers.toList().also { controllers.clear() } }
            all.forEach { it.destroy() }
        }
    }
}
