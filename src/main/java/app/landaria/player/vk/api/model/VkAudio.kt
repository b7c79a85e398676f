/*
 * Represents one VK track. Tracks are compared by owner id and id, and their key "ownerId_id"
 * underlies mediaId, hashCode and the key lists sent to the API. Playback addresses come from
 * VkTracks.playUrl, and the kept file from VkDB. urlSource and urlError are plain state set and
 * read by callers. Neither they nor album go into the parcel, so a parcelled copy starts again
 * from source 1 with no error.
 */
package app.landaria.player.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.vk.helpers.VkDB
import app.landaria.player.vk.helpers.VkTracks
import java.io.File

/**
 * A VK track, by its owner and id: its address comes from one of two sources (1, or -1 after 1
 * failed). It plays from its cached or downloaded file when there is one.
 */
open class VkAudio(val id: Long, val ownerId: Long, override val title: String, override val artist: String?,
                   override val duration: Int, var url: String?) : AbsAudio() {
    /**
     * It starts at 1; callers switch it to -1 after the first address fails.
     */
    private var urlSource = 1
    private var urlError = false
    override var album: String? = null
    override val genre: String? get() = null
    override val mediaId: String get() = "vk:$key"
    /**
     * Owner -3 and id 9 give "-3_9", so mediaId is "vk:-3_9".
     */
    val key: String get() = "${ownerId}_$id"

    /** A file of the track is kept (played and cached, or downloaded). */
    val isCachedLocally: Boolean get() = VkDB.get().file(this) != null

    /**
     * False when VkDB holds no file. With checkFile, the recorded file must also still exist on
     * disk.
     */
    fun isDownloaded(checkFile: Boolean): Boolean = VkDB.get().file(this)?.let { !checkFile || File(it).exists() } ?: false

    fun urlSource(): Int = urlSource

    fun setUrlSource(source: Int) {
        urlSource = source
    }

    fun hasUrlError(): Boolean = urlError

    fun resetUrlError() {
        urlError = false
    }

    /** Once the kept address failed (source -1), the VK API is asked for a fresh one. */
    override fun url(refresh: Boolean): String? = VkTracks.playUrl(this, refresh || urlSource == -1)

    /** Makes the track ready to be shown in the notification: its tags are all known already. */
    fun prepareForNotification() {}

    /**
     * Title, url and the other fields are ignored, so the same track with a new url is still
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is VkAudio && other.id == id && other.ownerId == ownerId

    /**
     * Built from the same two ids as equals, so equal tracks share a hash.
     */
    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "$key $artist - $title"

    override fun describeContents(): Int = 0

    /**
     * The write order must match createFromParcel exactly: id, ownerId, title, artist, duration,
     * url.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(ownerId)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeInt(duration)
        dest.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<VkAudio> {
        /**
         * title is asserted non-null, matching its non-null constructor parameter.
         */
        override fun createFromParcel(source: Parcel): VkAudio = VkAudio(source.readLong(), source.readLong(),
                source.readString()!!, source.readString(), source.readInt(), source.readString())

        override fun newArray(size: Int): Array<VkAudio?> = arrayOfNulls(size)
    }
}
