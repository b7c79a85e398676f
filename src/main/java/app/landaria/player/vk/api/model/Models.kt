/*
 * Holds parsed VK data. Feed's likes, shares and isLiked, and PlaylistVk's isAdded, are mutable
 * and can change after parsing; every other field is fixed.
 */
package app.landaria.player.vk.api.model

/** A track's address as the server gives it for a track id. */
class VkUrlHolder(val id: Long, val ownerId: Long, val url: String?)

/** A group (or user) as the lists show it. */
class Profile(val id: Long = 0, val name: String = "", val description: String? = null, val photo: String? = null)

/**
 * A VK playlist by owner and id. count and isAdded default to 0 and false when not given.
 */
class PlaylistVk(val id: Long, val ownerId: Long, val title: String, val count: Int = 0, var isAdded: Boolean = false)

/** A post of the news feed: its text, tracks and playlist, and its likes and shares. */
class Feed(val id: String, val ownerId: Long, val text: String, val audios: List<VkAudio>, val playlist: PlaylistVk?,
           var likes: Int, var isLiked: Boolean, var shares: Int) {
    /**
     * A negative owner id marks a group: -20 is from a group, 20 is not.
     */
    val isFromGroup: Boolean get() = ownerId < 0
}

/** A page of items and where the next one starts (null at the end). */
class ItemsResponse<T>(val items: List<T>, val nextFrom: String?)
