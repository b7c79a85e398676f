/*
 * Treats the file as (id, data) chunks from TagEncData.chunks. updateTags keeps the other chunks
 * in order, puts one LIST built from the non-empty tags last and rewrites the file. getTrackInfo
 * divides the data size by fmt's byte rate, found at offset 8.
 */
package app.landaria.player.Helpers

import app.landaria.player.Datas.TagEncData
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes the tags of a RIFF (WAV) file, as a LIST INFO chunk in place of the one it had, and reads
 * its length and bitrate. Other files are left as they are.
 */
class TagWriter {
    fun updateTags(path: String, title: String, artist: String, album: String, year: Int) {
        val file = File(path)
        val chunks = TagEncData.chunks(file.readBytes()).filterNot { it.first == "LIST" }
        // With no chunks besides LIST, the file is not rewritten.
        if (chunks.isEmpty()) return
        val info = ByteArrayOutputStream().apply {
            write("INFO".toByteArray())
            // Empty texts and a year of 0 or less are left out; each text ends in a zero byte.
            listOf("INAM" to title, "IART" to artist, "IPRD" to album, "ICRD" to if (year > 0) "$year" else "")
                    .filter { it.second.isNotEmpty() }.forEach { (id, text) -> write(chunk(id, text.toByteArray() + 0)) }
        }.toByteArray()
        val body = ByteArrayOutputStream().apply {
            write("WAVE".toByteArray())
            (chunks + ("LIST" to info)).forEach { write(chunk(it.first, it.second)) }
        }.toByteArray()
        file.writeBytes(chunk("RIFF", body))
    }

    /**
     * Id, little-endian size, data, then a zero pad byte for odd sizes; the size leaves out the
     * pad, e.g. 3 data bytes give 12 bytes with size 3.
     */
    private fun chunk(id: String, data: ByteArray): ByteArray = ByteBuffer.allocate(8 + data.size + data.size % 2)
            .order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).putInt(data.size).put(data).array()

    /** The length in seconds and the bitrate in kbit/s; zeros when they can't be read. */
    fun getTrackInfo(path: String): IntArray {
        val chunks = TagEncData.chunks(File(path).readBytes())
        val format = chunks.firstOrNull { it.first == "fmt " }?.second ?: return intArrayOf(0, 0)
        val byteRate = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN).getInt(8)
        val data = chunks.firstOrNull { it.first == "data" }?.second?.size ?: 0
        // Integer division: 1,764,000 data bytes at byte rate 176,400 give 10 s and 1411 kbit/s;
        // no data chunk gives length 0.
        return if (byteRate > 0) intArrayOf(data / byteRate, byteRate * 8 / 1000) else intArrayOf(0, 0)
    }
}
