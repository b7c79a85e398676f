package app.landaria.player.Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.landaria.player.App
import java.io.File
import java.security.MessageDigest

object CoverUtils {
    class SavedCover(private val path: String, private val width: Int, private val height: Int, private val color: Int) {
        fun path() = path
        fun width() = width
        fun height() = height
        fun color() = color
    }

    fun coversDir(): File = File(App.instance.filesDir, "covers").apply { mkdirs() }

    /**
     * Writes the image to `dir` under the hash of its bytes, with the extension of its type unless
     * withoutExtension. Null when it is no image.
     */
    fun saveCover(dir: File, data: ByteArray, mimeType: String, withoutExtension: Boolean): SavedCover? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        val hash = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
        val file = File(dir, if (withoutExtension) hash else hash + "." + mimeType.substringAfter('/'))
        file.writeBytes(data)
        val color = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0)
        return SavedCover(file.path, bitmap.width, bitmap.height, color)
    }
}
