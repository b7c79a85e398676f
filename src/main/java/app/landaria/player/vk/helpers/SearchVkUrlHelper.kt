/*
 * Resolves a playable stream URL for a VkAudio into a VkSource by trying several strategies in
 * turn. getSourceWithFallback first runs the shared SearchForceVkUrlHelper with its cache check.
 * On failure, depending on mode and forceVk, it either searches the owner's audio list for a
 * matching track or resolves the track directly, then retries the force search and finally reuses
 * a source built earlier. Each URL passes MetadataUtils.checkUrl before wrapping, and one lazily
 * created SearchForceVkUrlHelper is shared by every instance.
 */
package app.landaria.player.vk.helpers

import android.annotation.SuppressLint
import android.content.res.Resources
import app.landaria.player.Helpers.Logger
import app.landaria.player.Utils.ErrorReporter
import app.landaria.player.Utils.MetadataUtils
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.api.model.VkUrlHolder
import app.landaria.player.vk.data.VkSource
import app.landaria.player.vk.plugin.VkAudios
import io.reactivex.functions.Function
import io.reactivex.Observable

class SearchVkUrlHelper(
    val vkAudio: VkAudio,
    private val offset: Int,
    private val tracks: List<VkAudio>?,
    val mode: Int,
    val forceVk: Boolean,
    val saveCache: (VkUrlHolder, url: String) -> Unit,
    val readCache: (VkAudio) -> String?
) {

    /**
     * Gets the matched track and the page it was found in, hands the page to the shared helper's
     * updateTracks, then resolves the track's own url; searchEqualsAudioTrack only emits tracks
     * with a non-empty url.
     */
    private object TrackUrlResolver :
        Function<Pair<VkAudio, List<VkAudio>>, Observable<String>> {

        override fun apply(it: Pair<VkAudio, List<VkAudio>>): Observable<String> {
            searchForceVkUrlHelper.updateTracks(it.second)
            return VkApi.resolveUrl(it.first.url!!)
        }
    }

    /**
     * Without a url, the track id comes from VkAudios.trackIdCache and candidate URLs are fetched
     * by it; otherwise the existing url is resolved.
     */
    private fun buildSourceObservable(): Observable<VkSource> {
        return if (vkAudio.url.isNullOrEmpty()) {
            // An error of the stream, so that the callers' fallbacks still run.
            val trackId = VkAudios.trackIdCache().invoke(vkAudio)
                ?: return Observable.error(IllegalArgumentException("Incorrect trackId with cache. So we can't get url"))

            VkApi.getUrlsByTrackId(trackId)
                .map {
                    val urls = it.filter { it.url != null }

                    var sourceUrl: String? = null
                    // Keeps the first URL whose id and ownerId match this audio, and caches every
                    // non-HLS URL in the response, other tracks' included; ".m3u8" entries are
                    // never cached.
                    urls.forEach {
                        if (sourceUrl == null && vkAudio.id == it.id && vkAudio.ownerId == it.ownerId) {
                            sourceUrl = it.url
                        }

                        if (!it.url!!.contains(".m3u8"))
                            saveCache(it, it.url!!)
                    }

                    Logger.log("hls: got vk url - $sourceUrl")
                    MetadataUtils.checkUrl(sourceUrl)

                    // When no entry matched, sourceUrl stays null and the map fails, which turns
                    // into an error on the stream for getSourceWithFallback to handle.
                    return@map VkSource(sourceUrl!!, vkAudio, true)
                }
        } else {
            VkApi.resolveUrl(vkAudio.url!!)
                .map {
                    MetadataUtils.checkUrl(it)

                    VkSource(it, vkAudio, true)
                }
        }
    }

    @SuppressLint("CheckResult")
    internal fun getForceMusicVkSourceObservable(checkCache: Boolean = false): Observable<VkSource> {
        Logger.log("js: force music vk source observable YEAH YEAH")

        // Without the cache check, the track list and offset are passed along with a predicate
        // that is true for tracks readCache already has a URL for.
        return if (checkCache)
            searchForceVkUrlHelper.search(
                vkAudio, checkCache = true
            )
        else
            searchForceVkUrlHelper.search(vkAudio, tracks, offset, false) {
                readCache(it) != null
            }
    }

    internal fun getMusicVkSourceObservable(
        audio: VkAudio = vkAudio,
        position: Int? = offset
    ): Observable<VkSource> {


        // Looks in the owner's list near position; the final URL is cut at "?extra" and wrapped
        // with this.vkAudio, not the audio argument.
        return searchEqualsAudioTrack(audio, {
            VkApi.getAudios(audio.ownerId, it)
        }, position = position).flatMap(TrackUrlResolver)
            .map {
                MetadataUtils.checkUrl(it)

                VkSource(
                    it.substringBefore("?extra"),
                    vkAudio,
                    true
                )
            }
    }

    internal fun getSourceWithFallback(checkCache: Boolean): Observable<VkSource> {
        return getForceMusicVkSourceObservable(true)
            .onErrorResumeNext(Function { err ->
                ErrorReporter.report(err)

                // In modes 0, 2 and 3 without forceVk, the list search is the only fallback; its
                // errors are not caught here.
                if ((mode == 0 || mode == 2 || mode == 3) && !forceVk) {
                    getMusicVkSourceObservable()
                } else {
                    var cached: VkSource? = null
                    var fromCache = false

                    buildSourceObservable()
                        .map {
                            cached = it
                            // An HLS result is still stored in cached, then turned into an error
                            // so the non-cached force search gets a chance to find a better URL.
                            fromCache = it.url.contains(".m3u8")

                            if (fromCache)
                                throw Resources.NotFoundException("Found .m3u8 file")

                            it
                        }
                        .onErrorResumeNext(Function { err ->
                            ErrorReporter.report(err)

                            getForceMusicVkSourceObservable()
                                .onErrorResumeNext(Function { err ->
                                    ErrorReporter.report(err)

                                    // Rethrows when nothing was built, or when the built URL was
                                    // HLS and checkCache is false; so an HLS source is only
                                    // returned as a last resort when checkCache is true.
                                    if (cached == null || (fromCache && !checkCache)) {
                                        throw err
                                    } else {
                                        Observable.just(cached!!)
                                    }
                                })
                        })
                }
            })
    }

    companion object {

        /**
         * Kotlin's lazy defaults to synchronized creation, so every instance and TrackUrlResolver
         * share one SearchForceVkUrlHelper.
         */
        private val searchForceLazy = lazy { SearchForceVkUrlHelper() }

        val searchForceVkUrlHelper: SearchForceVkUrlHelper
            get() = searchForceLazy.value

        fun searchEqualsAudioTrack(
            audio: VkAudio,
            searchMethod: (offset: Int) -> Observable<List<VkAudio>>,
            eq: VkAudio.(o: Any?) -> Boolean = VkAudio::equals,
            position: Int? = null
        ): Observable<Pair<VkAudio, List<VkAudio>>> {
            var offset = 0
            val index: Int

            // Search starts up to 10 tracks before the expected position
            if (position != null) {
                // Example: position 25 gives offset 15 and index 10; position 4 gives offset 0 and
                // index 4; null gives offset 0 and index 0.
                offset = Math.max(position - 10, 0)
                index = position - offset
            } else {
                index = 0
            }

            return searchMethod(offset)
                .map {
                    fun List<VkAudio>.findAudioWithTracks(): Pair<VkAudio, List<VkAudio>> {
                        val track = when {
                            // The expected index is tried first, then the whole page is scanned;
                            // eq defaults to equals.
                            audio.eq(this.getOrNull(index)) -> {
                                this.getOrNull(index)
                            }
                            else -> this.find { audio.eq(it) }
                        }

                        // A match without a url counts as not found and becomes an error on the
                        // stream.
                        if (track == null || track.url.isNullOrEmpty()) {
                            throw Resources.NotFoundException("Didn't find audio " +
                                    "vkAudio = $audio in tracks = $this")
                        }

                        return track to this
                    }

                    it.findAudioWithTracks()
                }
        }


    }


}
