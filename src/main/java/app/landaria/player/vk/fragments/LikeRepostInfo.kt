/*
 * Holds like and share counts for one item, together with the like_my and share_my flags parsed
 * from a JSON string. Equality and hashing cover all four fields. The value -1 in both counts
 * marks an empty instance.
 */
package app.landaria.player.vk.fragments

import org.json.JSONException
import org.json.JSONObject

class LikeRepostInfo(val likesAmount: Int, val liked: Boolean, val sharedAmount: Int, val shared: Boolean) {

    /**
     * Only the -1 sentinel from empty() counts as empty; an instance with zero likes and zero
     * shares is not empty.
     */
    fun isEmpty(): Boolean = likesAmount == -1 && sharedAmount == -1

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LikeRepostInfo) return false

        if (likesAmount != other.likesAmount) return false
        if (liked != other.liked) return false
        if (sharedAmount != other.sharedAmount) return false
        if (shared != other.shared) return false

        return true
    }

    companion object {
        fun empty(): LikeRepostInfo = LikeRepostInfo(-1, false, -1, false)

        fun parse(json: String): LikeRepostInfo {
            return try {
                val response = JSONObject(json)
                // Missing keys fall back to optInt's 0 and optBoolean's false. A valid object
                // without these keys therefore yields zero counts rather than empty(). Only
                // unparsable JSON reaches the catch.
                LikeRepostInfo(response.optInt("like_num"), response.optBoolean("like_my"), response.optInt("share_num"), response.optBoolean("share_my"))
            } catch (exception: JSONException) {
                empty()
            }
        }
    }

    /**
     * Mixes the same four fields that equals compares, using factor 31, so equal instances hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = likesAmount
        result = 31 * result + (if (liked) 1 else 0)
        result = 31 * result + sharedAmount
        result = 31 * result + (if (shared) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "LikeRepostInfo(likesAmount=$likesAmount, liked=$liked, sharedAmount=$sharedAmount, shared=$shared)"
    }
}
