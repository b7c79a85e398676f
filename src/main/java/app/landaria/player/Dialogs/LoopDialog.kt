/*
 * Holds each loop mode's title and description as string resource ids in a fixed array.
 */
package app.landaria.player.Dialogs

import app.landaria.player.R

/**
 * The loop modes as the loop chooser shows them, in Loop's order.
 */
class LoopDialog {
    class LoopListData(private val titleId: Int, private val descriptionId: Int) {
        fun titleId(): Int = titleId

        fun descriptionId(): Int = descriptionId
    }

    companion object {
        /**
         * Entries match modes by index, so any insertion or reordering has to follow Loop. The
         * first three have descriptionId 0, meaning no description resource.
         */
        val LOOP_LIST_DATAS = arrayOf(
                LoopListData(R.string.loop_no, 0),
                LoopListData(R.string.loop_list, 0),
                LoopListData(R.string.loop_track, 0),
                LoopListData(R.string.loop_next_stop, R.string.loop_next_stop_description),
                LoopListData(R.string.loop_next_list, R.string.loop_next_list_description))
    }
}
