/*
 * Holds the embedded picture of an audio file, read once through MediaMetadataRetriever, and tells
 * its image type from the picture's first bytes.
 */
package app.landaria.player.Datas

import android.media.MediaMetadataRetriever

/**
 * The picture embedded in an audio file's tags.
 */
class CoverImageData(val imageData: ByteArray?) {

    /** Read from the image's first bytes: PNG, or else JPEG. */
    fun mimeType(): String {
        val data = imageData
        // PNG data begins with one byte followed by the letters PNG, so bytes 1 and 2 decide; null
        // data or data of 3 bytes or fewer counts as JPEG.
        return if (data != null && data.size > 3 && data[1] == 'P'.code.toByte() && data[2] == 'N'.code.toByte())
            "image/png" else "image/jpeg"
    }

    companion object {
        fun fromFile(path: String): CoverImageData {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                return CoverImageData(retriever.embeddedPicture)
            } finally {
                retriever.release()
            }
        }
    }
}
