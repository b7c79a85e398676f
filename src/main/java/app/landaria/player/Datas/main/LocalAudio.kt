package app.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

/**
 * A file of the local library.
 */
open class LocalAudio(private val path: String, override val title: String, override val artist: String?,
                      override var album: String?, override val genre: String?, override val duration: Int,
                      private val bitrate: Int) : AbsAudio() {

    override val mediaId: String
        get() = path

    fun path(): String = path

    override fun bitrate(): Int = bitrate

    override fun url(refresh: Boolean): String = path

    override fun equals(other: Any?): Boolean =
            other is LocalAudio && other.javaClass == javaClass && other.path == path && other.cueStart() == cueStart()

    override fun hashCode(): Int = path.hashCode() * 31 + cueStart()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeString(album)
        dest.writeString(genre)
        dest.writeInt(duration)
        dest.writeInt(bitrate)
    }

    companion object CREATOR : Parcelable.Creator<LocalAudio> {
        override fun createFromParcel(source: Parcel): LocalAudio = LocalAudio(source.readString()!!,
                source.readString()!!, source.readString(), source.readString(), source.readString(),
                source.readInt(), source.readInt())

        override fun newArray(size: Int): Array<LocalAudio?> = arrayOfNulls(size)
    }
}
