/*
 * Looks up lyrics by scraping Genius pages. loadLyrics returns an Observable that, on the io
 * scheduler, loads the search page, collects lyrics links with SONG_LINK, keeps the first
 * MAX_SONGS distinct ones and loads each page. Each page gives a LyricsData from its title and
 * lyrics containers. All reads go through loadPage, so release cancels them. In text, &amp; is
 * decoded last, so "&amp;lt;" yields "&lt;" rather than "<".
 */
package app.landaria.player.vk.api

import app.landaria.player.Apis.serverUrl
import app.landaria.player.Datas.json.LyricsData
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl

/**
 * Finds lyrics on Genius for the lyrics worker: searches the site for the query, then reads the
 * lyrics of the songs found from their pages.
 */
class GeniusWebViewController : AbsWebViewController() {

    fun loadLyrics(q: String): Observable<List<LyricsData>> = Observable.fromCallable {
        // addQueryParameter encodes the query, so spaces and symbols in it are safe to pass.
        val searchUrl = HttpUrl.get(serverUrl("https://genius.com/search")).newBuilder().addQueryParameter("q", q).build()
        // Relative links are resolved against the search address, and duplicates are dropped
        // before the limit. With five matches of which two repeat, three pages are read.
        SONG_LINK.findAll(loadPage(searchUrl.toString()))
                .map { searchUrl.resolve(it.groupValues[1]).toString() }
                .distinct()
                .take(MAX_SONGS)
                .map { url ->
                    val page = loadPage(url)
                    // A page without a title tag gets an empty title. Lyrics from several
                    // containers are joined by newlines, and a page with none gives empty lyrics.
                    LyricsData(
                            title = TITLE.find(page)?.let { text(it.groupValues[1]) }.orEmpty(),
                            url = url,
                            lyrics = LYRICS.findAll(page).joinToString("\n") { text(it.groupValues[1]) })
                }
                .toList()
    }.subscribeOn(Schedulers.io())

    /** The text of an HTML fragment: line breaks kept, tags dropped, entities read. */
    private fun text(html: String) = html
            .replace(Regex("<br\\s*/?>"), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&quot;", "\"").replace("&#x27;", "'").replace("&#39;", "'")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            .trim()

    companion object {
        private const val MAX_SONGS = 3
        // Only hrefs ending in "-lyrics" count as song links.
        private val SONG_LINK = Regex("href=\"([^\"]+-lyrics)\"")
        private val TITLE = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL)
        // DOT_MATCHES_ALL lets the lazy groups span line breaks.
        private val LYRICS = Regex("<div data-lyrics-container=\"true\"[^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
    }
}
