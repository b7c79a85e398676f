// Stand-in for the lyrics worker server (worker.player.example:1100), which sends the connected apps
// lyrics requests over a web socket: it sends each app that connects one request for [query] and keeps
// the answer.
package stubs.server

import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class LyricsWorkerStandIn(private val query: String) {
    /** The answers that came back, in order. */
    val answers = LinkedBlockingQueue<String>()

    fun dispatch(request: RecordedRequest): MockResponse? {
        if (request.requestUrl.encodedPath() != "/worker") return null
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("method", "lyrics").put("q", query).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                answers.add(text)
            }
        })
    }
}
