/*
 * Finds where a VK track plays from and builds downloads of VK tracks into the VK folder. playUrl
 * prefers a saved file that still exists, else runs SearchVkUrlHelper and waits for its first
 * source, storing an address that came from VK in VkDB. SearchForceVkUrlHelper looks for an
 * address on VK itself: in the url cache, in a known list of tracks, or by searching the owner's
 * tracks, and resolves it through VkApi.
 */
package app.landaria.player.vk.helpers

import android.content.res.Resources
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.main.DownloadData
import app.landaria.player.Fragments.BaseFragment
import app.landaria.player.Services.DownloadingService
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.data.VkSource
import app.landaria.player.vk.plugin.VkAudios
import io.reactivex.Observable
import java.io.File

object VkTracks {
    /**
     * Where the track plays from: its kept file, else the address that SearchVkUrlHelper finds
     * (with [refresh], the VK API's in place of the kept one), which the VK database keeps for
     * the next time.
     */
    fun playUrl(audio: VkAudio, refresh: Boolean = false): String {
        // A recorded path whose file is gone from disk is ignored, and the address lookup runs
        // instead.
        VkDB.get().file(audio)?.takeIf { File(it).exists() }?.let { return it }
        val helper = SearchVkUrlHelper(audio, 0, null, 0, false, { holder, url -> VkDB.get().saveUrl(holder.ownerId, holder.id, url) },
                { VkDB.get().url(it) })
        // blockingFirst holds the calling thread until the first source arrives, and throws if the
        // search fails or ends empty.
        val source = (if (refresh) helper.getMusicVkSourceObservable() else helper.getSourceWithFallback(false)).blockingFirst()
        if (source.fromVk) VkDB.get().saveUrl(audio.ownerId, audio.id, source.url)
        return source.url
    }

    fun like(audios: List<VkAudio>, fragment: BaseFragment) {
        VkApi.like(audios).startVkAction(fragment) {}
    }

    /** Where [audio] is kept in the VK folder, with no extension. */
    fun cachePath(audio: AbsAudio): String =
            File(VkFolderPaths.getCachedFolder(true), "${audio.artist} - ${audio.title}".replace(Regex("[/\\\\:*?\"<>|]"), "_")).path

    /** The download of the track at [index] into the VK folder; a download that is not one for the user is the cache. */
    fun toDownloadData(audios: VkAudios, index: Int, download: Boolean): DownloadData {
        val audio = audios.get(index)
        // !download is the cache flag: a user's download passes false, a play cache true.
        return DownloadData(audio, cachePath(audio), !download,
                DownloadingService.toPlayerState(audios.state(), false))
    }
}

/**
 * Finds a track's address on VK itself: from the cache of resolved addresses, or in the list of
 * tracks it was played from (the last page found, unless a list is given), or else in its owner's
 * tracks.
 */
class SearchForceVkUrlHelper {
    @Volatile
    private var tracks: List<VkAudio> = emptyList()

    fun updateTracks(tracks: List<VkAudio>) {
        this.tracks = tracks
    }

    fun search(audio: VkAudio, tracks: List<VkAudio>? = null, offset: Int = 0, checkCache: Boolean = false,
               isCached: (VkAudio) -> Boolean = { false }): Observable<VkSource> {
        if (checkCache) {
            return Observable.fromCallable {
                VkSource(VkDB.get().url(audio) ?: throw Resources.NotFoundException("No cached url of $audio"), audio, false)
            }
        }
        // A track from the list counts only if it has an address and isCached does not reject it.
        val known = (tracks ?: this.tracks).firstOrNull { it == audio && !it.url.isNullOrEmpty() && !isCached(it) }
        val url = if (known != null) Observable.just(known.url!!)
        else SearchVkUrlHelper.searchEqualsAudioTrack(audio, { VkApi.getAudios(audio.ownerId, it) }, position = offset)
                .map { updateTracks(it.second); it.first.url!! }
        return url.flatMap { VkApi.resolveUrl(it) }.map { VkSource(it, audio, true) }
    }
}
