package app.landaria.player.Datas.main

import app.landaria.player.App
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Datas.states.PlayerState
import app.landaria.player.Utils.ErrorReporter
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * One download of the queue: the track, the path it is saved at (its extension is the address's,
 * added when it completes), whether it is the player's cache, and the state it was started from.
 * It downloads on its own thread into a part file, going on from where a pause left it.
 */
class DownloadData(val audio: AbsAudio, var path: String, val isCache: Boolean, val playerState: PlayerState?) : Runnable {
    interface ProgressListener {
        fun onDownloadStateChanged(state: Int, data: DownloadData)
        fun onDownloadProgress(totalSize: Long, downloadedSize: Long)
    }

    object State {
        fun queued() = 0
        fun playing() = 1
        fun paused() = 2
        fun completed() = 3
        fun failed() = 4
    }

    @Volatile
    var state = State.queued()
    @Volatile
    var listener: ProgressListener? = null
    var downloaded = 0L
    var total = 0L
    /** The downloaded file, once completed. */
    var file: File? = null
    val title: String get() = audio.title
    val artist: String get() = audio.artist ?: ""
    private var thread: Thread? = null
    private val part = File(App.instance.cacheDir, "download_${audio.mediaId.hashCode()}.part")

    fun attach(listener: ProgressListener) {
        this.listener = listener
    }

    fun start() {
        if (thread?.isAlive == true && state == State.playing()) return
        state = State.playing()
        listener?.onDownloadStateChanged(state, this)
        thread = Thread(this, "download").apply { start() }
    }

    fun pause() {
        if (state == State.playing()) state = State.paused()
    }

    fun release() {
        thread = null
        if (state != State.completed()) part.delete()
    }

    override fun run() {
        try {
            val url = audio.url(false) ?: throw IllegalStateException(audio.errorText())
            val request = Request.Builder().url(url)
            if (downloaded > 0 && part.exists()) request.header("Range", "bytes=${part.length()}-")
            LandariaApi.staticOkHttpClient.newCall(request.build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) throw IllegalStateException("HTTP ${response.code()} for $url")
                val append = response.code() == 206
                downloaded = if (append) part.length() else 0
                total = downloaded + body.contentLength()
                FileOutputStream(part, append).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(16384)
                        while (state == State.playing()) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            listener?.onDownloadProgress(total, downloaded)
                        }
                    }
                }
            }
            if (state != State.playing()) return
            if (File(path).extension.isEmpty()) path += "." + url.substringBefore('?').substringAfterLast('.', "mp3")
            file = part
            state = State.completed()
            listener?.onDownloadStateChanged(state, this)
        } catch (e: Exception) {
            if (state != State.playing()) return
            ErrorReporter.report(e)
            state = State.failed()
            listener?.onDownloadStateChanged(state, this)
        }
    }
}
