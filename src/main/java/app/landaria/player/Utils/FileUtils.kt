package app.landaria.player.Utils

import android.os.Environment

object FileUtils {
    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

    /** The shared storage, where the library's files are, can be read. */
    fun isStorageAvailable(): Boolean {
        val state = Environment.getExternalStorageState()
        return state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY
    }
}
