// Starts the stand-in servers on one loopback port: the app's API server, the lyrics worker, the
// lyrics site and the VK API. The app reaches them when the setting `landaria.server` holds the same host:port.
package stubs.server

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServers(workerQuery: String = "twinkle little star") {
    val api = ApiServerStandIn()
    val worker = LyricsWorkerStandIn(workerQuery)
    val lyrics = LyricsPageStandIn()
    val vk = VkApiStandIn()
    private val server = MockWebServer()

    /** Starts them on [address], a loopback host:port. */
    fun start(address: String) {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                    worker.dispatch(request) ?: api.dispatch(request) ?: lyrics.dispatch(request)
                    ?: vk.dispatch(request)
                    ?: MockResponse().setResponseCode(404)
        })
        server.start(InetAddress.getByName(address.substringBefore(':')), address.substringAfter(':').toInt())
    }
}
