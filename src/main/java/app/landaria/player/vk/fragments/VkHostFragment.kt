/*
 * Hosts four tabs (audio, wall, playlists, saved) for a VK state and maps between state type codes
 * and tab positions. setupTabs adds every tab and returns the initially selected position for the
 * type. getPageCode turns a position back into a type code within one of three families:
 * 2/9/10/11/19, 3/12/13/14/20, and all other types. createFragment supplies the page fragment for
 * a position.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.Fragments.AbsListFragment
import app.landaria.player.R

open class VkHostFragment : AbsHostFragment() {
    override fun setupTabs(type: Int): Int {
        // Tab that is selected for the given state type
        val position =  when (type) {
            // For example, type 12 selects position 1, the wall tab. Unlisted types such as 2, 3
            // or 19 select the audio tab.
            7, 9, 12 -> 1
            1, 10, 13 -> 2
            8, 11, 14 -> 3
            else -> 0
        }

        addTab(R.attr.tab_icon_audio, getString(R.string.audio), 0, position, R.attr.tab_constant_bg_left)
        addTab(R.attr.tab_icon_wall, getString(R.string.wall), 1, position, R.attr.tab_constant_bg_middle)
        addTab(R.attr.tab_icon_playlist, getString(R.string.Playlists), 2, position, R.attr.tab_constant_bg_middle)
        addTab(R.attr.tab_icon_saved, getString(R.string.saved), 3, position, R.attr.tab_constant_bg_right)

        return position
    }

    override fun createFragment(position: Int): AbsListFragment<*, *, *> {
        return when (position) {
            1 -> NewsVkFragment()
            // Any other position, including 0 and 3, gets a TracksVkFragment.
            2 -> PlaylistsVkFragment()
            else -> TracksVkFragment()
        }
    }

    override fun getTabCount(): Int = 4

    // State type shown by the tab at the given position, depending on the current state type
    override fun getPageCode(position: Int, type: Int): Int? {
        return when (type) {
            // For example, current type 19 at position 2 gives 10, and setupTabs maps 10 back to
            // position 2. Type 20 at position 1 gives 12.
            2, 9, 10, 11, 19 -> when (position) {
                0 -> 2
                1 -> 9
                2 -> 10
                3 -> 11
                else -> null
            }
            3, 12, 13, 14, 20 -> when (position) {
                0 -> 3
                1 -> 12
                2 -> 13
                3 -> 14
                else -> null
            }
            else -> when (position) {
                0 -> 0
                1 -> 7
                2 -> 1
                3 -> 8
                else -> null
            }
        }
    }
}
