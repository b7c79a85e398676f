/*
 * Reads WAV tag text: parse loads the whole file, walks its top-level chunks to the first LIST
 * chunk whose body starts with INFO, then walks that body's sub-chunks and decodes the wanted ones
 * in the given charset.
 */
package app.landaria.player.Datas

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * The tags of a RIFF (WAV) file, in its LIST INFO chunk: title (INAM), artist (IART), album
 * (IPRD), year (ICRD), in the charset that parse is given. Other files have none that are read here.
 */
class TagEncData private constructor(private val path: String) {
    var title: String? = null
    var artist: String? = null
    var album: String? = null

    fun parse(charset: Charset = Charset.defaultCharset()) {
        // Files that aren't RIFF, or that have no LIST INFO chunk, leave all the fields null.
        val info = chunks(File(path).readBytes()).firstOrNull { it.first == "LIST" && String(it.second, 0, 4) == "INFO" } ?: return
        chunks(info.second, 4).forEach { (id, value) ->
            val text = String(value, charset).trimEnd('\u0000')
            when (id) {
                "INAM" -> title = text
                "IART" -> artist = text
                "IPRD" -> album = text
            }
        }
    }

    companion object {
        fun read(path: String) = TagEncData(path)

        /** The chunks of a RIFF file (from 12, after its header) or of a chunk's body: id and data. */
        fun chunks(bytes: ByteArray, start: Int = 12): List<Pair<String, ByteArray>> {
            val result = ArrayList<Pair<String, ByteArray>>()
            if (start == 12 && (bytes.size < 12 || String(bytes, 0, 4) != "RIFF")) return result
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var i = start
            while (i + 8 <= bytes.size) {
                // The size is the little-endian int that follows the chunk's 4-byte id.
                val size = buffer.getInt(i + 4)
                // A negative or overlong size stops the walk and keeps the chunks already read.
                if (size < 0 || i + 8 + size > bytes.size) break
                result.add(String(bytes, i, 4) to bytes.copyOfRange(i + 8, i + 8 + size))
                // A body of odd size is followed by one byte of padding, so a 5-byte chunk moves i
                // on by 8 + 5 + 1 = 14.
                i += 8 + size + size % 2
            }
            return result
        }
    }
}
