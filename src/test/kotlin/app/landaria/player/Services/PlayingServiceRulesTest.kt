/*
 * Tests of the rules the playing service's jobs rest on. Pure helpers on PlayingService are
 * checked directly: queue state pairs, a random index that excludes one, loop resolution, finding
 * the last track, and styled titles. Other rules are reached by posting a ServiceContentMessage on
 * the EventBus or sending actions through ServiceRule. ServiceRule supplies the music folder,
 * whose library holds tracks a, b and c, and it creates the service, sends intents and advances
 * playback time. TwoLists gives a list with exactly one neighbour list, so next-list modes can be
 * checked without folders.
 */
package app.landaria.player.Services

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import app.landaria.player.App
import app.landaria.player.Datas.enums.Loop
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Datas.states.AbsState
import app.landaria.player.Datas.states.LibraryState
import app.landaria.player.Datas.states.PlayerState
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.Tasks.MediaScanner
import app.landaria.player.sources.LocalAudioSource
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.server.VkApiStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * The rules that the playing service's jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class PlayingServiceRulesTest {
    @get:Rule
    val rule = ServiceRule()

    /** A list with a list after it (and none after that one). */
    private class TwoLists(private val audios: List<LocalAudio>, private val next: List<LocalAudio>?) : AbsState<LocalAudio>() {
        override fun createList() = LocalAudioSource(audios, this)
        override fun neighbour(forward: Boolean): AbsState<*>? = next?.let { TwoLists(it, null) }
    }

    /**
     * The current playlist's tracks; the cast fails if any of them is not a LocalAudio.
     */
    private fun library() = PlayingService.playlist.audios.map { it as LocalAudio }

    @Test
    fun queueStatesToggleInPairs() {
        // 0 and 1 swap, and 2 and 3 swap.
        assertEquals(listOf(1, 0, 3, 2), (0..3).map { PlayingService.nextQueueState(it) })
        // 4 has no pair and throws.
        assertTrue(runCatching { PlayingService.nextQueueState(4) }.isFailure)
    }

    @Test
    fun randomExceptNeverDrawsTheExcludedIndex() {
        // With nothing to choose from, the result is 0 whether or not 0 is excluded.
        assertEquals(0, PlayingService.randomExcept(0, 0))
        assertEquals(0, PlayingService.randomExcept(1, 0))
        // Two slots with 1 excluded leave only 0, so all 50 draws must be 0.
        repeat(50) { assertEquals(0, PlayingService.randomExcept(2, 1)) }
        // An excluded index outside the range takes nothing away, so draws stay in 0..2.
        repeat(50) { assertTrue(PlayingService.randomExcept(3, 7) in 0..2) }
    }

    @Test
    fun resolveLoopSwapsNextModesWithTheirAvailability() {
        // The default playlist has no neighbour, so NextStop gives way to the saved not-next mode,
        // Track. NextStop is saved under key.previous_next_value and the not-next key is cleared
        // to -1.
        PlayingService.loop = Loop.NextStop
        App.prefs().edit().putInt("key.previous_not_next_value", Loop.Track.ordinal).commit()
        assertEquals(Loop.Track, PlayingService.resolveLoop())
        assertEquals(Loop.NextStop.ordinal, App.prefs().getInt("key.previous_next_value", -1))
        assertEquals(-1, App.prefs().getInt("key.previous_not_next_value", 0))
        // NextList now finds the not-next key at -1, so it falls back to List; this NextList is
        // what Track turns back into below.
        PlayingService.loop = Loop.NextList
        assertEquals(Loop.List, PlayingService.resolveLoop())

        PlayingService.loop = Loop.Track
        // Both lists are the library, so the playlist now has a neighbour.
        PlayingService.playlist = TwoLists(library(), library()).createList()
        // With a neighbour, Track gives way to the saved next mode, NextList, and Track is kept as
        // the not-next mode.
        assertEquals(Loop.NextList, PlayingService.resolveLoop())
        assertEquals(Loop.Track.ordinal, App.prefs().getInt("key.previous_not_next_value", -1))
        assertEquals(-1, App.prefs().getInt("key.previous_next_value", 0))
    }

    @Test
    fun findLastTrackIndexTriesTheIndexThenTheNames() {
        val audios = PlayingService.playlist
        // The last track is c by an unknown artist.
        val preferences = App.prefs().edit().putString("last_title", "c").putString("last_artist", "<unknown>")
        // Index 2 holds c, so the index is used as it is.
        preferences.putInt("index_track", 2).commit()
        assertEquals(2, PlayingService.findLastTrackIndex(audios))
        // Index 0 holds a, not c, so the search by title and artist finds c at 2.
        preferences.putInt("index_track", 0).commit()
        assertEquals(2, PlayingService.findLastTrackIndex(audios))
        // Index 9 is out of range and no track is titled z: -1.
        preferences.putInt("index_track", 9).putString("last_title", "z").commit()
        assertEquals(-1, PlayingService.findLastTrackIndex(audios))
    }

    @Test
    fun styledTextSpansStyleAndFamily() {
        // Null text gives null, whatever the style.
        assertNull(PlayingService.styledText(true, false, 0, null))
        // Bold and italic give one BOLD_ITALIC span, and family 2 gives serif.
        val text = PlayingService.styledText(true, true, 2, "title") as Spanned
        assertEquals(Typeface.BOLD_ITALIC, text.getSpans(0, 5, StyleSpan::class.java).single().style)
        assertEquals("serif", text.getSpans(0, 5, TypefaceSpan::class.java).single().family)
        // No style and family 0 give a Spanned with no spans.
        assertTrue((PlayingService.styledText(false, false, 0, "plain") as Spanned).getSpans(0, 5, Any::class.java).isEmpty())
        // Family 4 is out of range and throws.
        assertTrue(runCatching { PlayingService.styledText(false, false, 4, "x") }.isFailure)
    }

    @Test
    fun aHandedListClampsItsPosition() {
        rule.create()
        // Position 7 in the three-track library is clamped to the last index, 2.
        EventBus.getDefault().post(PlayingService.ServiceContentMessage(LibraryState().createList(), 7))
        assertEquals(2, PlayingService.indexTrack)
        // An empty list has nothing to clamp to, so 4 is kept as handed.
        EventBus.getDefault().post(PlayingService.ServiceContentMessage(LocalAudioSource(emptyList(), LibraryState()), 4))
        assertEquals(4, PlayingService.indexTrack)
    }

    @Test
    fun nextListModesMoveIntoTheNextListOrStop() {
        // The first two library tracks, a and b; the second list is the whole library.
        val first = library().take(2)
        rule.create()
        // Starts on the first list's last track.
        EventBus.getDefault().post(PlayingService.ServiceContentMessage(TwoLists(first, library()).createList(), 1))
        // Settling lets the message be handled; the list has a neighbour, so the loop resolves to
        // NextList.
        rule.settle()
        assertEquals(Loop.NextList, PlayingService.loop)
        rule.send("app.landaria.player.action.Instantly.Play")
        // Playing past b's end moves into the three-track list at its first track and goes on
        // playing.
        rule.play(3100)
        assertEquals(3, PlayingService.playlist.size())
        assertEquals(0, PlayingService.indexTrack)
        assertTrue(PlayingService.isPlaying)

        val list = TwoLists(first, library()).createList()
        EventBus.getDefault().post(PlayingService.ServiceContentMessage(list, 1))
        rule.settle()
        // Under NextStop, the end of the list leaves the index at 0 and playback stopped.
        rule.send("app.landaria.player.action.loop") { putExtra("loop_extra_enum", Loop.NextStop.ordinal) }
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
        rule.play(3100)
        assertEquals(0, PlayingService.indexTrack)
        assertFalse(PlayingService.isPlaying)
        // Previous from index 0 steps into the neighbour list, the same either way for TwoLists,
        // at its last track, 2.
        rule.send("app.landaria.player.action.previous")
        assertNotSame(list, PlayingService.playlist)
        assertEquals(2, PlayingService.indexTrack)
    }

    @Test
    fun aTrackThatFailsIsSkippedAfter600Ms() {
        // A file with an ID3 header but no audio, which the scan places between b and c.
        File(rule.folder.root, "bb.mp3").writeText("ID3 no wave")
        MediaScanner.scanner.scan()
        PlayingService.playlist = LibraryState().createList()
        rule.create()
        // Starts on b, so next reaches bb.
        rule.send("app.landaria.player.action.load") { putExtra("index_track", 1) }
        rule.send("app.landaria.player.action.Instantly.Play")
        rule.send("app.landaria.player.action.next")
        assertEquals("bb", PlayingService.currentAudio().title)
        // A toast reports the failure with the player's error code.
        assertEquals("Can't play bb.mp3 (error 41)", ShadowToast.getTextOfLatestToast())
        // At 500 ms the failed track is still current; by 700 ms c is current and playing.
        rule.play(500)
        assertEquals("bb", PlayingService.currentAudio().title)
        rule.play(200)
        assertEquals("c", PlayingService.currentAudio().title)
        assertTrue(PlayingService.bassPlayer.currentChannel()!!.isPlaying())
    }

    @Test
    fun theScannerSkipsByTypeAndLengthAndReadsTagsInTheChosenEncoding() {
        // Files of the three skippable types with no audio in them.
        listOf("d.ogg", "e.m4a", "f.mp4").forEach { File(rule.folder.root, it).writeText("no wave") }
        // The title as Cp1251 bytes, ending in a zero byte.
        val title = "Песня".toByteArray(Charset.forName("Cp1251")) + 0
        // Appends a RIFF LIST chunk: LIST, its size, INFO, the INAM id, its size and the title.
        // With six title bytes the buffer is 4+4+8+4+6 = 26 bytes, and the LIST size is 12+6 = 18,
        // counting INFO, INAM, the INAM size field and the title.
        File(rule.folder.root, "g.wav").writeBytes(VkApiStandIn.wav(10) + ByteBuffer.allocate(20 + title.size).order(ByteOrder.LITTLE_ENDIAN)
                .put("LIST".toByteArray()).putInt(12 + title.size).put("INFOINAM".toByteArray()).putInt(title.size).put(title).array())
        // Rescans and returns the titles in the playlist database, sorted.
        fun scan() = MediaScanner.scanner.scan().let { playlistDb().tracks().map { it.title }.sorted() }
        // Nothing is skipped yet: a, b, c and the four new files make seven.
        assertEquals(7, scan().size)
        // Without a chosen encoding, the title bytes do not read as Песня.
        assertFalse("Песня" in scan())
        // With mp4 and ogg skipped, short tracks skipped at the first length choice and Cp1251
        // chosen, only a and g remain, g under its decoded title.
        App.prefs().edit().putBoolean("skipmp4", true).putBoolean("skipogg", true).putBoolean("lesssec", true)
                .putInt("skipshorttime_pos", 0).putString("encoding", "Russian - Cp1251").commit()
        assertEquals(listOf("a", "Песня"), scan())
    }

    @Test
    fun foldersFollowEachOtherUnderNextListAndStopAtTheirEndUnderNextStop() {
        val sub = File(rule.folder.root, "sub").apply { mkdir() }
        // A subfolder holding one track, d.
        File(sub, "d.wav").writeBytes(VkApiStandIn.wav(3))
        MediaScanner.scanner.scan()
        // A folder state on the music folder's root, whose neighbours are the other folders.
        val root = PlayerState(2, rule.folder.root.path, 0)
        // With two folders, both directions from root give sub, and sub's next is root again.
        assertEquals(listOf(sub.path, sub.path, root.query),
                listOf(root.neighbour(true), root.neighbour(false), root.neighbour(true)!!.neighbour(true)).map { (it as PlayerState).query })
        rule.create()
        // Starts on root's last track, c.
        EventBus.getDefault().post(PlayingService.ServiceContentMessage(root.createList(), 2))
        rule.settle()
        // NextStop follows Track in the loop cycle.
        assertEquals(Loop.NextStop, Loop.Track.next())
        rule.send("app.landaria.player.action.loop") { putExtra("loop_extra_enum", Loop.NextStop.ordinal) }
        rule.send("app.landaria.player.action.Instantly.Play")
        // Under NextStop, the end of root's list stops playback.
        rule.play(3100)
        assertFalse(PlayingService.isPlaying)
        // Under NextList, Play continues into sub, whose only track is d, and d's end leads back
        // to root, still playing.
        rule.send("app.landaria.player.action.loop") { putExtra("loop_extra_enum", Loop.NextList.ordinal) }
        rule.send("app.landaria.player.action.Instantly.Play")
        assertEquals("d", PlayingService.currentAudio().title)
        rule.play(3100)
        assertEquals(root.query, (PlayingService.currentState() as PlayerState).query)
        assertTrue(PlayingService.isPlaying)
    }
}
