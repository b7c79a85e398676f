/*
 * Runs blocking page reads for controllers. Every instance adds itself to a shared registry on
 * construction. loadPage runs a blocking OkHttp call on the caller's thread and tracks it, so
 * release can cancel it from another thread. destroyAll empties the registry and releases each
 * controller. One Settings object is shared by all controllers.
 */
package app.landaria.player.vk.api

import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Helpers.Logger
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Request

/**
 * Base of the controllers that read a site's pages for the app; release() stops the reads under
 * way, and destroyAll releases every controller.
 */
abstract class AbsWebViewController {
    /**
     * Calls are added and removed by loading threads while release may iterate, which the
     * copy-on-write list allows.
     */
    private val calls = CopyOnWriteArrayList<Call>()

    init {
        controllers.add(this)
    }

    /**
     * Returns the body text. It throws IOException for a non-2xx status, and a call cancelled by
     * release fails from execute.
     */
    protected fun loadPage(url: String): String {
        val call = LandariaApi.staticOkHttpClient.newCall(Request.Builder().url(url).build())
        calls.add(call)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
                // The whole page is logged, and only when debug is on.
                return response.body()!!.string().also { if (settings.debug) Logger.debug("page $url: $it") }
            }
        } finally {
            // The call is untracked even when the read fails, so release never cancels a finished
            // call.
            calls.remove(call)
        }
    }

    open fun release() {
        calls.forEach { it.cancel() }
    }

    /** The controllers' settings: with debugging on, each page read is logged. */
    class Settings {
        @Volatile
        var debug = false
            private set

        fun setDebugEnabled(enabled: Boolean) {
            debug = enabled
        }
    }

    companion object {
        private val controllers = CopyOnWriteArrayList<AbsWebViewController>()
        private val settings = Settings()

        fun getSettings() = settings

        fun destroyAll() {
            // The snapshot is taken before clearing, so each registered controller is released
            // once while the registry is already empty.
            val all = controllers.toList()
            controllers.clear()
            all.forEach { it.release() }
        }
    }
}
