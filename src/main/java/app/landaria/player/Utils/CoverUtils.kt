package app.landaria.player.Utils

import app.landaria.player.Apis.LandariaApi
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import okhttp3.Request

object CoverUtils {
    /** Downloads [url] into [file] on the io scheduler, telling the percentage done. */
    fun downloadFile(url: String, file: File): Observable<Int> = Observable.create<Int> { emitter ->
        LandariaApi.staticOkHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} for $url")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) emitter.onNext((done * 100 / total).toInt())
                    }
                }
            }
        }
        emitter.onComplete()
    }.subscribeOn(Schedulers.io())
}
