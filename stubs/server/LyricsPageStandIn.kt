// Stand-in for the lyrics site that GeniusWebViewController reads (genius.com): a search page that
// lists the songs whose title or lyrics hold every word of the query, and a page for each song, over a
// catalogue of public-domain songs.
package stubs.server

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class LyricsPageStandIn {
    private val songs = mapOf(
            "Twinkle, Twinkle, Little Star" to "Twinkle, twinkle, little star,\nHow I wonder what you are!\nUp above the world so high,\nLike a diamond in the sky.",
            "Row, Row, Row Your Boat" to "Row, row, row your boat,\nGently down the stream.\nMerrily, merrily, merrily, merrily,\nLife is but a dream.")

    /** The answer to [request], or null when the path is not the site's. */
    fun dispatch(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl
        val path = url.encodedPath()
        if (path == "/search") {
            val words = url.queryParameter("q").orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
            val found = songs.filter { (title, lyrics) -> words.all { "$title $lyrics".lowercase().contains(it) } }
            return html(found.keys.joinToString("\n", "<html><body>", "</body></html>") { "<a href=\"/${slug(it)}-lyrics\">$it</a>" })
        }
        val title = songs.keys.firstOrNull { path == "/${slug(it)}-lyrics" } ?: return null
        return html("<html><head><title>$title Lyrics</title></head><body>" +
                "<div data-lyrics-container=\"true\">${songs.getValue(title).replace("\n", "<br/>")}</div></body></html>")
    }

    /**
     * Real genius.com song paths name the artist before the title, but these slugs use the title
     * alone, so "Row, Row, Row Your Boat" gives /Row-Row-Row-Your-Boat-lyrics.
     */
    private fun slug(title: String) = title.replace(Regex("\\W+"), "-").trim('-')

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)
}
