package app.landaria.player.Services

import app.landaria.player.Datas.main.AbsAudio
import java.io.File

/**
 * Placeholder of DownloadingService (Services/DownloadingService.kt joins the build with the
 * downloads issue, with the classes it needs): only the call that PlayingService makes, so that
 * PlayingService compiles. Delete this file when DownloadingService.kt is listed in pom.xml.
 */
class DownloadingService {
    companion object {
        /** Keeps a stream that the player buffered: moves it to newPath; no cover is saved. */
        fun saveDownloadedFile(audio: AbsAudio, newPath: String, localTempFilePath: File, isError: Boolean,
                               ifCoverNotSaved: () -> Unit) {
            if (localTempFilePath.renameTo(File(newPath))) {
                ifCoverNotSaved()
            }
        }
    }
}
