package app.landaria.player

import android.os.Bundle
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Fragments.MenuFragment
import app.landaria.player.Utils.DeviceUtils
import app.landaria.player.vk.api.GeniusWebViewController
import java.security.MessageDigest

/**
 * The launcher activity: the main screen with the menu of the app's sections.
 */
class MainActivity : AbsMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.menu_container, MenuFragment(), MenuFragment::class.java.simpleName)
                    .commitNow()
        }
    }

    private var workerSession: LandariaApi.WebSocketSession? = null

    /** While the app is open it serves the worker server's lyrics requests. */
    override fun onStart() {
        super.onStart()
        workerSession = LandariaApi.connectWebSocketWorker(GeniusWebViewController())
    }

    override fun onStop() {
        super.onStop()
        workerSession?.takeIf { !it.isLoadingLyrics() }?.webSocket?.close(1000, null)
    }

    fun getMenuFragment(): MenuFragment =
            supportFragmentManager.findFragmentById(R.id.menu_container) as MenuFragment

    companion object {
        /** The device locks that the licence server binds the player's and the themes' licences to. */
        fun playerLock() = lock("player")

        fun themesLock() = lock("themes")

        private fun lock(kind: String) = MessageDigest.getInstance("SHA-256")
                .digest("${DeviceUtils.androidId()}:$kind".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
