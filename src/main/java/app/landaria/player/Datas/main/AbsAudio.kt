package app.landaria.player.Datas.main

import android.graphics.Bitmap
import android.os.Parcelable
import app.landaria.player.App
import app.landaria.player.R
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.SimpleDataSource
import com.facebook.imagepipeline.image.CloseableImage
import io.reactivex.Observable

/**
 * A track of any source. Durations are in seconds, cue bounds in milliseconds.
 */
abstract class AbsAudio : Parcelable {
    abstract val title: String
    abstract val artist: String?
    abstract var album: String?
    abstract val genre: String?
    abstract val duration: Int
    abstract val mediaId: String
    open val year: Int get() = 0
    open val trackNumber: Int get() = 0

    open fun subtitle(): String? = artist

    open fun bitrate(): Int = 0

    open fun cueStart(): Int = 0

    open fun cueEnd(): Int = 0

    open fun hasCover(): Boolean = false

    /** Where the track plays from: a file path or an address. */
    abstract fun url(refresh: Boolean): String?

    open fun errorText(): String = App.instance.getString(R.string.error_unknown)

    /** The cover of the track; none is known yet, so the result holds no bitmap. */
    open fun loadCover(): Observable<Cover> =
            Observable.just(Cover(SimpleDataSource.create<CloseableReference<CloseableImage>>(), null, null))

    class Cover(private val dataSource: DataSource<CloseableReference<CloseableImage>>,
                private val bitmap: Bitmap?, private val path: String?) {
        fun dataSource() = dataSource
        fun bitmap() = bitmap
        fun path() = path
    }
}
