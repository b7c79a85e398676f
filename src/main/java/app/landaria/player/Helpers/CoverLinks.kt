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
        preferences.edit().putString("$type:$trackPath", coverPath).apply()
    }

    /** Runs a task on covers, in the background or at once. */
    fun runTask(background: Boolean, task: () -> Unit) {
        if (background) Async.executor().execute(task) else task()
    }

    /** Deletes the cover files linked by `type` if deleteFiles, and forgets the links if forget. */
    fun clearCovers(type: Int, deleteFiles: Boolean, forget: Boolean) {
        val editor = preferences.edit()
        preferences.all.filterKeys { it.startsWith("$type:") }.forEach { (key, path) ->
            if (deleteFiles) File(path as String).delete()
            if (forget) editor.remove(key)
        }
        editor.apply()
    }
}
