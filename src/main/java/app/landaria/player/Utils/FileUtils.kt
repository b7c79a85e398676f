/*
 * Small checks on files and storage used around the library.
 */
package app.landaria.player.Utils

import android.os.Environment
import app.landaria.player.App
import java.io.File

object FileUtils {
    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

    val fileHelper = FileHelper()

    /**
     * For isInMediaFolders, folder /music gives the prefix /music/, so /music/a.mp3 matches and
     * /musicbox/a.mp3 does not; folder / gives the prefix / and matches every absolute path.
     */
    class FileHelper {
        // A path such as / has an empty name and gives null.
        fun getFileName(path: String): String? = File(path).name.ifEmpty { null }

        /** Whether the file is in one of the library's scan folders ("scanfolder2"). */
        fun isInMediaFolders(path: String): Boolean =
                App.prefs().getStringSet("scanfolder2", setOf("/"))!!.any { path.startsWith(File(it).path.trimEnd('/') + "/") }
    }

    /** The shared storage, where the library's files are, can be read. */
    fun isStorageAvailable(): Boolean {
        val state = Environment.getExternalStorageState()
        return state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY
    }
}
