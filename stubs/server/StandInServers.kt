// Starts the stand-in servers on one loopback port: the app's API server, the lyrics worker, the
// lyrics site, the VK API and the cover source. The app reaches them when the setting `landaria.server` holds the same host:port.
package stubs.server

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServers {
    val api = ApiServerStandIn()
    val worker = LyricsWorkerStandIn("twinkle little star")
    val lyrics = LyricsPageStandIn()
    val vk = VkApiStandIn()
    val covers = CoverSourceStandIn()
    private val server = MockWebServer()

    /** Starts them on [address], a loopback host:port. */
    fun start(address: String) {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                    worker.dispatch(request) ?: api.dispatch(request) ?: lyrics.dispatch(request)
                    ?: vk.dispatch(request)
                    ?: covers.dispatch(request)
                    ?: MockResponse().setResponseCode(404)
        })
        server.start(InetAddress.getByName(address.substringBefore(':')), address.substringAfter(':').toInt())
    }
}
