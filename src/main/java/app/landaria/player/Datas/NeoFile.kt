/*
 * Moves files: the target's folder is created first, and a copy is tried when the rename fails.
 */
package app.landaria.player.Datas

import java.io.File

/** File operations on the shared storage. */
object NeoFile {
    val fileOps = FileOps()

    class FileOps {
        /** Moves [from] to [to], copying where a rename can't; false when it failed. */
        fun move(from: File, to: File): Boolean {
            to.parentFile?.mkdirs()
            if (from.renameTo(to)) return true
            return try {
                // Overwrites an existing target, and the source file stays where it was after a
                // copy.
                from.copyTo(to, true)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
