/*
 * Tests the rules behind the VK screens and the download queue: like and repost parsing, where a
 * hashtag ends, where a track search starts, how a track's address is found, how the queue index
 * moves, and the page codes of host tabs. DownloadingService keeps its queue and current index in
 * companion state shared by every service instance, so each queue test clears the queue at the
 * end.
 */
package app.landaria.player.vk

import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Looper
import app.landaria.player.Datas.main.DownloadData
import app.landaria.player.Services.DownloadingService
import app.landaria.player.Services.DownloadingService.Companion.cleanTags
import app.landaria.player.StandIns
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.fragments.LikeRepostInfo
import app.landaria.player.vk.fragments.VkHostFragment
import app.landaria.player.vk.fragments.VkNewsHostFragment
import app.landaria.player.vk.helpers.SearchVkUrlHelper
import app.landaria.player.vk.helpers.VkDB
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.VkApiStandIn
import java.io.File

/** The rules that the VK jobs and the downloads rest on. */
@RunWith(RobolectricTestRunner::class)
class VkRulesTest {
    /**
     * A track owned by 1, with a URL built from its id unless another is given; null means the
     * track has no address.
     */
    private fun audio(id: Long, url: String? = "http://x/$id") = VkAudio(id, 1, "t$id", "a", 3, url)

    @Test
    fun likeRepostInfoParsesCountsAndFallsBackToEmpty() {
        // Missing fields become zero and false, and text that isn't JSON gives the empty value.
        assertEquals(LikeRepostInfo(4, true, 2, false), LikeRepostInfo.parse("""{"like_num":4,"like_my":true,"share_num":2}"""))
        assertEquals(LikeRepostInfo(0, false, 0, false), LikeRepostInfo.parse("{}"))
        assertTrue(LikeRepostInfo.parse("not json").isEmpty())
    }

    @Test
    fun hashTagEndsAtTheNearestTerminatorOrTheDefault() {
        // The finder is looked up by name and called through reflection, starting at index 1 with
        // 99 as the default.
        val finder = Class.forName("app.landaria.player.vk.fragments.HashTagIndexFinder").getConstructor(String::class.java)
        fun find(text: String, chars: CharArray) = finder.newInstance(text).let {
            it.javaClass.getMethod("findNextHashTagIndex", Int::class.java, CharArray::class.java, Int::class.java).invoke(it, 1, chars, 99)
        }
        // In "#a b,c" the nearest terminator after index 1 is the space at 2; "#abc" has none, so
        // the default comes back.
        assertEquals(2, find("#a b,c", charArrayOf(',', ' ')))
        assertEquals(99, find("#abc", charArrayOf(' ')))
    }

    @Test
    fun searchLooksTenTracksBeforeThePositionThenScansThePage() {
        val offsets = ArrayList<Int>()
        // The page always holds tracks 15 to 39, whatever offset is asked for.
        val page = (15L until 40L).map { audio(it) }
        fun search(position: Int?, target: VkAudio, eq: VkAudio.(Any?) -> Boolean = VkAudio::equals) =
                SearchVkUrlHelper.searchEqualsAudioTrack(target, { offsets.add(it); Observable.just(page) }, eq, position)
        // Position 25 starts the page at 25 - 10 = 15, and the same track is found there.
        assertEquals(audio(25), search(25, audio(25)).blockingFirst().first)
        var checked: Any? = null
        // The comparator records the first track it is given, and that is track 25, the one at the
        // position itself.
        search(25, audio(30)) { checked = checked ?: it; this == it }.blockingFirst()
        assertEquals(audio(25), checked)
        search(4, audio(20)).blockingFirst()
        // Position 4 would give 4 - 10 = -6, which is clamped to 0, so the offsets are 15, 15 and
        // 0.
        assertEquals(listOf(15, 15, 0), offsets)
        // A matching track whose URL is empty ends in Resources.NotFoundException.
        assertTrue(runCatching { SearchVkUrlHelper.searchEqualsAudioTrack(audio(16), { Observable.just(listOf(audio(16, ""))) }).blockingFirst() }
                .exceptionOrNull() is Resources.NotFoundException)
    }

    @Test
    fun urlComesFromTheCacheThenTheListSearchOrTheTrackItself() {
        StandIns.servers
        val track = audio(101, null)
        // Found URLs are saved to VkDB and read back from it, so the cache check below uses the
        // same store.
        fun helper(mode: Int) = SearchVkUrlHelper(track, 0, null, mode, false, { h, url -> VkDB.get().saveUrl(h.ownerId, h.id, url) }, { VkDB.get().url(it) })
        assertTrue(helper(0).getSourceWithFallback(false).blockingFirst().url.endsWith("/vk/files/1_101.wav"))
        assertTrue(helper(1).getSourceWithFallback(false).blockingFirst().url.endsWith("/vk/audio/1_101?extra=48131300"))
        VkDB.get().saveUrl(1, 101, "http://cached/1_101.wav")
        // A saved URL is returned ahead of either lookup.
        assertEquals("http://cached/1_101.wav", helper(0).getSourceWithFallback(false).blockingFirst().url)
        // Cleared so that the cached URL doesn't carry over into other tests.
        VkDB.get().clear()
    }

    @Test
    fun queueIndexFollowsRequeuesAndRemovals() {
        val service = Robolectric.buildService(DownloadingService::class.java).create().get()
        val items = (1L..4L).map { DownloadData(audio(it), "/tmp/$it", false, null) }
        DownloadingService.enqueue(ArrayList(items))
        // Item 3 is the current item and is playing.
        DownloadingService.currentIndex = 2
        items[2].state = DownloadData.State.playing()
        // Requeueing item 1 moves it to just after the playing track, which shifts the playing
        // track from index 2 to 1.
        service.requeue(0)
        assertEquals(listOf(2L, 3L, 1L, 4L), service.downloadList!!.map { (it.audio as VkAudio).id })
        assertEquals(1, DownloadingService.currentIndex)
        items[1].state = DownloadData.State.completed()
        // Removing the completed item 2 leaves [3, 1, 4] with the current track at 0; removeAt(2)
        // then drops item 4.
        service.removeCompleted()
        assertEquals(0, DownloadingService.currentIndex)
        service.removeAt(2)
        assertEquals(listOf(3L, 1L), service.downloadList!!.map { (it.audio as VkAudio).id })
        // The queue is shared through the companion, so it is emptied for the next test.
        service.clearQueue()
    }

    @Test
    fun aDownloadCompletedOfflineLeavesTheNextOnePausedAndAFailedMoveKeepsTheFile() {
        val service = Robolectric.buildService(DownloadingService::class.java).create().get()
        // With no active network, the next queued download can't start.
        shadowOf(service.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val part = File.createTempFile("download", ".part").apply { writeBytes(VkApiStandIn.wav(1)) }
        // the targets lie under a file, so the move fails
        val items = (1L..2L).map { DownloadData(audio(it), File(part, "$it.wav").path, false, null) }
        DownloadingService.enqueue(ArrayList(items))
        items[0].file = part
        // Reporting item 1 as complete triggers the move, which fails, and the start of the next
        // item, which the offline state leaves paused; idle runs the work this posts.
        service.onDownloadStateChanged(DownloadData.State.completed(), items[0])
        shadowOf(Looper.getMainLooper()).idle()
        // After the failed move, the downloaded file is kept and the queue is unchanged.
        assertTrue(part.exists())
        assertEquals(items, service.downloadList)
        assertEquals(DownloadData.State.paused(), items[1].state)
        service.clearQueue()
        part.delete()
    }

    @Test
    fun cleanTagsRemovesTheSiteNamesAndTrims() {
        // Site names are removed whatever their case, and the result is trimmed.
        assertEquals("Best Of", " Best Of zaycev.net ".cleanTags())
        assertEquals("Hits", "ZAYCEV Hits".cleanTags())
    }

    @Test
    fun tabsAndPageCodesMapBothWays() {
        val host = VkHostFragment()
        // Tab positions map to page codes that depend on the second argument, and a position past
        // the last tab gives null.
        assertEquals(listOf(2, 9, 10, 11), (0..3).map { host.getPageCode(it, 19) })
        assertEquals(listOf(3, 12, 13, 14), (0..3).map { host.getPageCode(it, 12) })
        assertEquals(listOf(0, 7, 1, 8, null), (0..4).map { host.getPageCode(it, 5) })
        assertEquals(listOf(21, 22, 23, null), (0..3).map { VkNewsHostFragment().getPageCode(it, 7) })
    }
}
