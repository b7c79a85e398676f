/*
 * Fetches a cover for one track and records the outcome. call first checks canLoad, then queries
 * the cover source with the artist, title and formatted album. A successful body is saved through
 * CoverUtils.saveCover, and a CoverDatabase row is inserted whether or not an image came back. The
 * request is synchronous, so call must not run on the main thread.
 */
package app.landaria.player.Tasks

import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.serverUrl
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Helpers.CoverDatabase
import app.landaria.player.Services.PlayingService
import app.landaria.player.Utils.CoverKeys
import app.landaria.player.Utils.CoverUtils
import app.landaria.player.Utils.MetadataUtils
import okhttp3.HttpUrl
import okhttp3.Request
import java.util.concurrent.Callable

/**
 * Downloads what a track lacks (its cover) from the cover source, saves it to the covers folder and
 * records it in CoverDatabase under the track's first key. A cover the source lacks is recorded with
 * no path, so that it is asked for once. True when a cover was saved.
 */
class AudioLoadTask(private val audio: AbsAudio) : Callable<Boolean> {
    override fun call(): Boolean {
        // A track whose artist formats to null returns false before any request is made.
        if (!canLoad(audio)) return false
        val url = HttpUrl.parse(serverUrl(COVER_SOURCE))!!.newBuilder().addQueryParameter("artist", audio.artist)
                .addQueryParameter("title", audio.title).addQueryParameter("album", MetadataUtils.formatAlbum(audio.album))
                .build().toString()
        // execute blocks until the response arrives; use closes the response and its body even
        // when saving throws.
        LandariaApi.staticOkHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            // A failed status or a missing body skips saving, and an undecodable image makes
            // saveCover return null, so both cases are recorded as not found; the content type
            // falls back to image/jpeg.
            val saved = if (response.isSuccessful && body != null) CoverUtils.saveCover(CoverUtils.coversDir(), body.bytes(),
                    body.contentType()?.toString() ?: "image/jpeg", PlayingService.coverWithoutExt) else null
            // The first key is artist and album when the album is known, else artist and title;
            // missing size and colour are stored as zeros.
            CoverDatabase.getInstance().insert(CoverKeys.keysFor(audio, true).first(), saved?.path(), url, saved != null,
                    saved?.width() ?: 0, saved?.height() ?: 0, saved?.color() ?: 0)
            return saved != null
        }
    }

    companion object {
        private const val COVER_SOURCE = "https://covers.player.example/cover"

        /** The cover source is asked by artist: a track of an unknown artist can't load. */
        fun canLoad(audio: AbsAudio): Boolean = MetadataUtils.formatArtist(audio.artist) != null
    }
}
