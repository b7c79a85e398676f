/*
 * Defines the common track model: sources override the abstract fields and url, and may override
 * the cover, bitrate and cue bounds, whose defaults mean none. Covers are looked up in
 * CoverDatabase under keys from CoverKeys and loaded through CoverLoader. The result is a Cover
 * holding the data source, the bitmap and the file path, delivered once on the main thread.
 */
package app.landaria.player.Datas.main

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import app.landaria.player.App
import app.landaria.player.Helpers.CoverDatabase
import app.landaria.player.R
import app.landaria.player.Services.CoverLoader
import app.landaria.player.Utils.CoverKeys
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.SimpleDataSource
import com.facebook.imagepipeline.image.CloseableImage
import io.reactivex.Observable
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * A track of any source. Durations are in seconds, cue bounds in milliseconds.
 */
abstract class AbsAudio : Parcelable {
    abstract val title: String
    abstract val artist: String?
    abstract var album: String?
    abstract val genre: String?
    abstract val duration: Int
    /**
     * Identifies the track: LocalAudio uses its file path, and DownloadData hashes it into the
     * name of its part file.
     */
    abstract val mediaId: String
    open val year: Int get() = 0
    open val trackNumber: Int get() = 0

    open fun subtitle(): String? = artist

    open fun bitrate(): Int = 0

    /**
     * The cue bounds are 0 for a whole file; LocalAudioCue overrides both.
     */
    open fun cueStart(): Int = 0

    open fun cueEnd(): Int = 0

    open fun hasCover(): Boolean = false

    /** Where the track plays from: a file path or an address. */
    abstract fun url(refresh: Boolean): String?

    open fun errorText(): String = App.instance.getString(R.string.error_track)

    /** The saved cover of the track (CoverDatabase, by its keys), or null. */
    open fun coverPath(): String? =
            CoverKeys.keysFor(this, true).firstNotNullOfOrNull { CoverDatabase.getInstance().find(it)?.path() }

    /** The cover of the track, loaded through Fresco (CoverLoader) and told on the main thread; no bitmap when it has none. */
    open fun loadCover(): Observable<Cover> = Observable.fromCallable { coverPath()?.let { Uri.fromFile(File(it)).toString() } ?: "" }
            .flatMap { uri ->
                Observable.create<Cover> { emitter ->
                    val source = Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>()
                    CoverLoader<Cover>({ _, _, _, bitmap, path, _ ->
                        val tell = Runnable {
                            // If source.element is still null, a new SimpleDataSource is used, so
                            // every Cover gets a data source.
                            emitter.onNext(Cover(source.element ?: SimpleDataSource.create(), bitmap, path))
                            // Completes after one item, so each subscription yields exactly one
                            // Cover.
                            emitter.onComplete()
                        }
                        // Runs at once when the code is already on the main thread, and otherwise
                        // posts to the main handler, so subscribers always hear on the main
                        // thread.
                        if (Looper.myLooper() == Looper.getMainLooper()) tell.run() else App.mainHandler().post(tell)
                    }, this, 0, 0, source, null).accept(uri)
                }
            }

    /**
     * What loadCover produced: the Fresco data source, the decoded bitmap if there is one, and the
     * cover's path.
     */
    class Cover(private val dataSource: DataSource<CloseableReference<CloseableImage>>,
                private val bitmap: Bitmap?, private val path: String?) {
        fun dataSource() = dataSource
        fun bitmap() = bitmap
        fun path() = path
    }
}
