/*
 * Rx Action that wipes the playlist database (all data plus lists 0 and 1). It then resets the
 * library update time, the playlist import flag and the default-path scan flag in prefs,
 * committing synchronously.
 */
package app.landaria.player.Fragments

import app.landaria.player.AbsMainActivity
import app.landaria.player.App
import app.landaria.player.Helpers.playlistDb

import io.reactivex.functions.Action

internal class DropDatabaseAction(private val reset: Boolean) : Action {

    override fun run() {
        playlistDb().clearAll()
        playlistDb().clearList(0)
        playlistDb().clearList(1)
        App.prefs().edit()
                .putLong(AbsMainActivity.libraryUpdateTimeKey(), 0)
                .putBoolean("playlist_imported", false)
                .putBoolean("scan_default_media_paths", false)
                .commit()
    }
}
