package app.landaria.player.vk

import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.landaria.player.Helpers.ad.AdController
import app.landaria.player.Helpers.ad.BaseAdController
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.StandIns
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.fragments.AbsHostFragment
import app.landaria.player.vk.fragments.NewsVkFragment
import app.landaria.player.vk.fragments.VkHostFragment
import app.landaria.player.vk.fragments.VkSearchResultFragment
import app.landaria.player.vk.fragments.TracksVkFragment
import app.landaria.player.vk.fragments.pageState
import app.landaria.player.vk.fragments.withState
import app.landaria.player.vk.plugin.VkMenuComponent
import app.landaria.player.vk.plugin.VkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The jobs of the VK section, each from the main menu's "VK" entry, on the VK API stand-in. */
@RunWith(RobolectricTestRunner::class)
class VkJobsTest {
    private val servers = StandIns.servers
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    /** MainActivity's flags are static: the next test starts with no screen. */
    @After
    fun closeActivity() {
        controller.pause().stop().destroy()
    }

    /**
     * The fragment now in the menu container is the section on screen; if there is none, the !!
     * fails.
     */
    private fun section() = activity.supportFragmentManager.findFragmentById(R.id.menu_container)!!

    /**
     * Rows are built from the adapter rather than taken from the ListView, so rows outside the
     * visible area are included.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    /**
     * Plain rows are TextViews themselves; the other rows hold their text in android.R.id.text1.
     */
    private fun texts(list: ListView) = rows(list).map { (it as? TextView ?: it.findViewById(android.R.id.text1)).text.toString() }

    /** Opens the VK section and the entry [position] of its menu, with [query]. */
    private fun open(position: Int, query: String? = null) {
        // A pushed screen such as a search result is popped first. If another section is still
        // shown after that, menu entry 1 opens VK.
        if (section() !is VkMenuComponent) activity.supportFragmentManager.popBackStackImmediate()
        if (section() !is VkMenuComponent) activity.getMenuFragment().view.let { (it as ListView).performItemClick(it, 1, 1) }
        // Flushed so that the VK menu exists before open is called on it, and flushed again
        // afterwards so that the chosen entry is in place.
        activity.supportFragmentManager.executePendingTransactions()
        (section() as VkMenuComponent).open(position, query)
        activity.supportFragmentManager.executePendingTransactions()
    }

    private fun listOf(fragment: androidx.fragment.app.Fragment): ListView {
        val list = fragment.view!!.findViewById<ListView>(R.id.list)
        // Loading is asynchronous, so a missing or empty adapter means the data hasn't arrived
        // yet.
        StandIns.waitFor { list.adapter != null && list.adapter.count > 0 }
        return list
    }

    @Test
    fun musicSignsInAndShowsFourTabsOfItsLists() {
        open(0)
        assertEquals("local.user", VkAccount.getInstance().login)
        val host = section() as VkHostFragment
        val tabs = host.view!!.findViewById<android.view.ViewGroup>(R.id.tabs)
        assertEquals(listOf("Audio", "Wall", "Playlists", "Saved"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        assertEquals(listOf("Morning Tune", "River Song", "Night Drive"), texts(listOf(host.currentFragment()!!)))
        // Tab 2 is Playlists. Its page has type 1, and its first row is the favourites list with
        // two tracks.
        tabs.getChildAt(2).performClick()
        host.childFragmentManager.executePendingTransactions()
        assertEquals(1, host.currentFragment()!!.pageState().type)
        assertEquals("Favourites (2)", texts(listOf(host.currentFragment()!!))[0])
    }

    @Test
    fun groupsFilteredSearchedAndOpened() {
        open(2, "jazz")
        // Entry 2 searches by the query, and only the matching group is shown.
        assertEquals(listOf("Jazz Room"), rows(listOf(section())).map { it.findViewById<TextView>(R.id.textTitle).text.toString() })
        open(3, "rock")
        val list = listOf(section())
        val rows = rows(list)
        assertEquals(listOf("Rock Club", "Rock Archive"), rows.map { it.findViewById<TextView>(R.id.textTitle).text.toString() })
        // Opening the second search result shows that group's host, with page type 12 and owner
        // -12.
        rows[1].performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(12 to -12L, (section() as VkHostFragment).state.let { it.type to it.ownerId })
    }

    @Test
    fun newsShowsPostsLikesAtOnceAndOpensHashtags() {
        open(1)
        val news = (section() as AbsHostFragment).currentFragment() as NewsVkFragment
        val list = listOf(news)
        // Post rows are plain TextViews whose hashtags carry colour spans.
        val text = list.adapter.getView(0, null, list) as TextView
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ForegroundColorSpan::class.java)
        assertEquals(listOf("#rock", "#loud"), spans.map { text.text.substring((text.text as Spanned).getSpanStart(it), (text.text as Spanned).getSpanEnd(it)) })
        val likes = list.adapter.getView(3, null, list).findViewById<TextView>(R.id.textLikes)
        val before = likes.text.toString()
        likes.performClick()
        assertTrue(likes.text.toString() != before)
        StandIns.waitFor { servers.vk.data.getJSONArray("posts").getJSONObject(0).getJSONArray("liked").length() == 1 }
        (text.text as Spanned).getSpans(0, 5, ClickableSpan::class.java)[0].onClick(text)
        activity.supportFragmentManager.executePendingTransactions()
        // Clicking the #rock tag opened a search result of type 17 for "rock", whose rows 0 and 4
        // are posts that carry the tag.
        assertEquals(17 to "rock", (section() as VkSearchResultFragment).state.let { it.type to it.query })
        val found = listOf(section())
        assertEquals("New #rock tracks, #loud and fresh", (found.adapter.getView(0, null, found) as TextView).text.toString())
        assertEquals("From the #rock archive", (found.adapter.getView(4, null, found) as TextView).text.toString())
    }

    @Test
    fun newsRequestsItsFeedBannerOnceThroughTheSubjectIntoOneHiddenSlot() {
        // The ad network is set before the news opens, so that the news requests its banner.
        activity.adController!!.network = "admob"
        open(1)
        val list = listOf((section() as AbsHostFragment).currentFragment()!!)
        val slot = (list.adapter as NewsVkFragment.NewsVkAdapter).adBanner.value!!.getContainer()
        // The banner's container appears as exactly one row and stays GONE.
        assertEquals(1, rows(list).count { it === slot })
        assertEquals(View.GONE, slot.visibility)
        // adBannerMap is private, so it is read by reflection; a single entry holding the feed ID
        // shows that exactly one request was made.
        val requests = AdController::class.java.getDeclaredField("adBannerMap").apply { isAccessible = true }.get(activity.adController) as Map<*, *>
        assertEquals(listOf(activity.getString(R.string.admob_feed_id)), requests.values.map { (it as BaseAdController).bannerId })
    }

    @Test
    fun listsAndTrackAddressesLoadOffTheMainThread() {
        // Signed in directly, without the menu, so the tracks fragment can load on its own.
        VkAccount.getInstance().logIn(1, "local.user")
        val fragment = TracksVkFragment().withState(VkState(0))
        activity.supportFragmentManager.beginTransaction().replace(R.id.menu_container, fragment).commitNow()
        // Right after commitNow there is no adapter yet, because the list loads off the main
        // thread and the adapter only appears while waitFor runs.
        assertNull(fragment.adapter)
        StandIns.waitFor { fragment.adapter?.count == 3 }
        var url: String? = null
        // The address lookup likewise delivers nothing at once; url is filled in only while
        // waitFor drains the looper.
        fragment.adapter!!.audioList.urlDataLoader(1).subscribe({ url = it.url() }, {})
        assertNull(url)
        StandIns.waitFor { url != null }
    }

    @Test
    fun aPlaylistAddedFromTheNewsShowsUnderMyPlaylists() {
        open(1)
        val list = listOf((section() as AbsHostFragment).currentFragment()!!)
        // Finds the first news row that carries a playlist.
        val row = (0 until list.adapter.count).first { (list.adapter as NewsVkFragment.NewsVkAdapter).playlistAt(it) != null }
        list.adapter.getView(row, null, list).findViewById<View>(R.id.addButton).performClick()
        StandIns.waitFor { servers.vk.data.getJSONArray("playlists").getJSONObject(1).getJSONArray("followers").length() == 1 }
        open(0)
        val host = section() as VkHostFragment
        host.view!!.findViewById<android.view.ViewGroup>(R.id.tabs).getChildAt(2).performClick()
        host.childFragmentManager.executePendingTransactions()
        assertEquals(listOf("Favourites (2)", "Best of Rock (2)"), texts(listOf(host.currentFragment()!!)))
    }
}

/** The list of the host's current tab. */
private fun AbsHostFragment.currentFragment() =
        childFragmentManager.findFragmentById(R.id.tabContent) as app.landaria.player.Fragments.AbsListFragment<*, *, *>?
