/*
 * Stores links from a track file to its cover file in a private preferences file, keyed by the
 * link type and the track path. clearCovers walks every key of one type, deletes each linked file
 * and removes each key in one batched edit.
 */
package app.landaria.player.Helpers

import android.content.Context
import app.landaria.player.App
import app.landaria.player.Utils.Async
import java.io.File

/**
 * Which cover file belongs to which track file, by type of link: the manager of the saved covers.
 */
class CoverLinks {
    private val preferences = App.instance.getSharedPreferences("cover_links", Context.MODE_PRIVATE)

    fun save(type: Int, trackPath: String, coverPath: String) {
        // Type 1 and /music/a.mp3 give the key "1:/music/a.mp3".
        preferences.edit().putString("$type:$trackPath", coverPath).apply()
    }

    /** Runs a task on covers in the background. */
    fun runTask(background: Boolean, task: () -> Unit) {
        Async.executor().execute(task)
    }

    /** Deletes the cover files linked by `type` and forgets the links. */
    fun clearCovers(type: Int, deleteFiles: Boolean, forget: Boolean) {
        val editor = preferences.edit()
        preferences.all.filterKeys { it.startsWith("$type:") }.forEach { (key, path) ->
            File(path as String).delete()
            editor.remove(key)
        }
        editor.apply()
    }
}
