// Stand-in for the cover source that AudioLoadTask asks (covers.player.example): the covers it holds,
// found by artist and album, or by artist and title; 404 for a track it has none for.
package stubs.server

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class CoverSourceStandIn {
    private val covers = HashMap<String, ByteArray>()
    /** How many times the source was asked for a cover. */
    @Volatile
    var requests = 0

    /** Holds [png] as the cover of [artist]'s album or track [name]. */
    fun put(artist: String, name: String, png: ByteArray) {
        covers[key(artist, name)] = png
    }

    /** The answer to [request], or null when the path is not the source's. */
    fun dispatch(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl
        if (url.encodedPath() != "/cover") return null
        requests++
        val artist = url.queryParameter("artist").orEmpty()
        val png = listOfNotNull(url.queryParameter("album"), url.queryParameter("title"))
                .firstNotNullOfOrNull { covers[key(artist, it)] } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    private fun key(artist: String, name: String) = "${artist.lowercase()}\u0000${name.lowercase()}"
}
