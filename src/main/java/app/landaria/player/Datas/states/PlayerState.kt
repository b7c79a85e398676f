/*
 * Builds a play list from the tracks that the playlist database returns for query, and finds the
 * next or previous folder by scanning the database's folder cursor. type and playerType pass
 * unchanged to the neighbouring state.
 */
package app.landaria.player.Datas.states

import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.main.LocalAudio
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.Services.CursorNavigation
import app.landaria.player.sources.LocalAudioSource

/**
 * The state that a player plugin (playerType) saves its files for: type 6 is the saved files,
 * which the playlist database lists; type 2 a folder of the library (query, its path), which
 * holds the folder's tracks and has the folders beside it as its neighbours.
 */
class PlayerState(val type: Int, val query: String?, override val playerType: Int) : AbsState<LocalAudio>() {
    override fun createList(): AudioList<LocalAudio> = LocalAudioSource(playlistDb().tracks(query), this)

    /** The folder after (or before) this one; past the last (or first) folder, the first (or last). */
    override fun neighbour(forward: Boolean): AbsState<*>? {
        val folder = query ?: return null
        // use closes the cursor on every return. The loop stops on the row whose first column
        // equals this folder, or past the last row when no row matches.
        playlistDb().folders().use { cursor ->
            while (cursor.moveToNext() && cursor.getString(0) != folder) Unit
            val navigator = CursorNavigation.createCursorNavigator(forward)
            // A folder missing from the cursor has no neighbour. Otherwise the navigator for the
            // direction is tried with accept, then with reject, and null comes back only when both
            // return false; the folder on the cursor's row then becomes the new state.
            if (cursor.isAfterLast || !navigator.accept(cursor) && !navigator.reject(cursor)) return null
            return PlayerState(type, cursor.getString(0), playerType)
        }
    }
}
