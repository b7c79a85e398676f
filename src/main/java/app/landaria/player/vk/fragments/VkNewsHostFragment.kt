/*
 * Hosts three tabs (news, favourite, saved) whose page codes are always 21, 22 and 23, whatever
 * the current type is. setupTabs selects tab 1 for type 22, tab 2 for type 23 and tab 0 otherwise.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.R

class VkNewsHostFragment : AbsHostFragment() {
    override fun setupTabs(type: Int): Int {
        val position =  when (type) {
            22 -> 1
            23 -> 2
            else -> 0
        }
        addTab(R.attr.tab_icon_wall, getString(R.string.news), 0, position, R.attr.tab_constant_bg_left)
        addTab(R.attr.tab_icon_audio, getString(R.string.favourite), 1, position, R.attr.tab_constant_bg_middle)
        addTab(R.attr.tab_icon_saved, getString(R.string.saved), 2, position, R.attr.tab_constant_bg_right)
        return position
    }

    /**
     * Positions 0 and 1 both return NewsVkFragment, which the TracksVkFragment? return type
     * requires to be a subtype. A position outside 0 to 2 gives null.
     */
    override fun createFragment(position: Int): TracksVkFragment? {
        return when (position) {
            0 -> NewsVkFragment()
            1 -> NewsVkFragment()
            2 -> TracksVkFragment()
            else -> null
        }
    }

    override fun getTabCount(): Int = 3

    override fun getPageCode(position: Int, type: Int) = when(position) {
        0 -> 21
        1 -> 22
        2 -> 23
        else -> null
    }
}
