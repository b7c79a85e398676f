/*
 * Stores, downloads and shows cover images. saveCover decodes raw bytes and shrinks them to the
 * configured size. It writes a JPEG named by the MD5 of those bytes into the folder that
 * getCoverFolder picks, and returns the path, size and average colour as a SavedCover.
 * downloadFile streams an address to a file and reports progress, and load passes an address to a
 * Fresco view.
 */
package app.landaria.player.Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.App
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest

object CoverUtils {
    /**
     * Result of saveCover: the written file's path, the scaled bitmap's width and height, and its
     * average colour as an ARGB int.
     */
    class SavedCover(private val path: String, private val width: Int, private val height: Int, private val color: Int) {
        fun path() = path
        fun width() = width
        fun height() = height
        fun color() = color
    }

    fun coversDir(): File = File(getCoverFolder(true))

    /** The covers folder: the "folderalbumart" preference, else the app's own; made if create. */
    fun getCoverFolder(create: Boolean): String {
        // When the preference is unset, the folder is covers under the app's private files folder.
        val folder = App.prefs().getString("folderalbumart", null) ?: File(App.instance.filesDir, "covers").path
        // mkdirs does nothing when the folder exists, and its result is not checked.
        if (create) File(folder).mkdirs()
        return folder
    }

    /**
     * Writes the image (of any [mimeType]) to `dir` under the hash of its bytes, as a JPEG at the
     * "coverquality" setting, scaled down to fit the "coversize" setting (never up), with the
     * extension jpg unless withoutExtension. Null when it is no image.
     */
    fun saveCover(dir: File, data: ByteArray, mimeType: String, withoutExtension: Boolean): SavedCover? {
        val source = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        // Capped at 1: with coversize 600, a 1200 by 800 image gets 0.5 and becomes 600 by 400,
        // while a 300 by 300 image keeps its size.
        val scale = minOf(1f, App.prefs().getInt("coversize", 600).toFloat() / maxOf(source.width, source.height))
        // Each side stays at least 1 pixel, so a very thin image does not scale to a zero size.
        val bitmap = Bitmap.createScaledBitmap(source, maxOf(1, (source.width * scale).toInt()), maxOf(1, (source.height * scale).toInt()), true)
        // The hash covers the downloaded bytes, not the scaled image, so the same download always
        // maps to the same file and overwrites it.
        val hash = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
        val file = File(dir, if (withoutExtension) hash else "$hash.jpg")
        // coverquality is the JPEG quality that compress takes, from 0 to 100, 70 when unset.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, App.prefs().getInt("coverquality", 70), it) }
        // Filtering the bitmap down to one pixel averages its colours; the result is stored with
        // the cover.
        val color = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0)
        return SavedCover(file.path, bitmap.width, bitmap.height, color)
    }

    /** Downloads [url] into [file] on the io scheduler, telling the percentage done. */
    fun downloadFile(url: String, file: File): Observable<Int> = Observable.create<Int> { emitter ->
        LandariaApi.staticOkHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            // Thrown inside create, so RxJava hands it to the subscriber as onError.
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} for $url")
            // contentLength is -1 when the server sends no length; then no progress is emitted,
            // only completion.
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
                        // For example, 4096 of 16384 bytes gives 25. A value is emitted after
                        // every buffer, so equal values can repeat.
                        if (total > 0) emitter.onNext((done * 100 / total).toInt())
                    }
                }
            }
        }
        // Reached only after the whole body has been copied.
        emitter.onComplete()
    }.subscribeOn(Schedulers.io())

    /** Shows the image at [url] in [view], through [controller] when one is given; [size] and [listener] are the caller's hints. */
    fun load(url: String?, view: SimpleDraweeView, size: Int, listener: ControllerListener<ImageInfo>?, controller: DraweeController?) {
        // The given controller is installed first, and then the new address is set; a null url
        // leaves the current image.
        if (controller != null) view.controller = controller
        if (url != null) view.setImageURI(Uri.parse(url), null)
    }
}
