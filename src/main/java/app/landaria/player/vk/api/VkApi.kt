/*
 * Calls the VK API through helpers. Each call returns an Observable from call that does nothing
 * until subscribed. On subscription it builds the address from base plus the method name, adds the
 * non-null parameters and runs the request through LandariaApi.execute. It then returns the JSON
 * "response" value, or throws IOException with the "error" text. Public methods cast that raw
 * value to the shape they expect, then map it with the private parsers. No scheduler is chosen
 * here, so the request runs on whichever thread subscribes.
 */
package app.landaria.player.vk.api

import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.serverUrl
import app.landaria.player.vk.api.model.Feed
import app.landaria.player.vk.api.model.ItemsResponse
import app.landaria.player.vk.api.model.PlaylistVk
import app.landaria.player.vk.api.model.Profile
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.api.model.VkUrlHolder
import app.landaria.player.vk.fragments.LikeRepostInfo
import io.reactivex.Observable
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * The VK API: each method is one request, made when the stream is subscribed.
 */
object VkApi {
    /**
     * This is a getter, so serverUrl is asked again for every request.
     */
    private val base: String get() = serverUrl("https://api.vk.com/method/")

    private fun call(method: String, vararg params: Pair<String, Any?>): Observable<Any> = Observable.fromCallable {
        val url = HttpUrl.parse(base + method)!!.newBuilder()
        // Null values are left out, so optional filters such as q or start_from are simply absent.
        // Others go through toString: an owner id -5 becomes "-5".
        params.forEach { (k, v) -> if (v != null) url.addQueryParameter(k, v.toString()) }
        val body = LandariaApi.execute(Request.Builder().url(url.build()).build(), LandariaApi.staticOkHttpClient)
        val json = JSONObject(body)
        // A body without "response" becomes an error in the stream, carrying the method name and
        // VK's error text.
        if (!json.has("response")) throw IOException("VK $method: ${json.optString("error")}")
        // The value may be an array, object, string or boolean. A caller that casts to the wrong
        // shape fails with ClassCastException inside the stream.
        json.get("response")
    }

    /**
     * Keeps array order, and each element must be a JSON object or getJSONObject throws.
     */
    private fun <T> JSONArray.mapObjects(f: (JSONObject) -> T) = (0 until length()).map { f(getJSONObject(it)) }

    /**
     * id, owner_id, title and duration are required, and a missing one throws JSONException. A
     * missing artist becomes "", and an empty url becomes null.
     */
    private fun audio(o: JSONObject) = VkAudio(o.getLong("id"), o.getLong("owner_id"), o.getString("title"),
            o.optString("artist"), o.getInt("duration"), o.optString("url").ifEmpty { null })

    private fun audios(r: Any) = (r as JSONArray).mapObjects { audio(it) }

    /**
     * count and added are required here, though the constructor has defaults for them.
     */
    private fun playlist(o: JSONObject) = PlaylistVk(o.getLong("id"), o.getLong("owner_id"), o.getString("title"),
            o.getInt("count"), o.getBoolean("added"))

    /**
     * Joins track keys for API lists: owner 5 id 7 and owner -3 id 9 give "5_7,-3_9".
     */
    private fun keys(audios: List<VkAudio>) = audios.joinToString(",") { it.key }

    /**
     * offset pages through the owner's tracks.
     */
    fun getAudios(ownerId: Long, offset: Int): Observable<List<VkAudio>> =
            call("audio.get", "owner_id" to ownerId, "offset" to offset).map { audios(it) }

    /**
     * The track id is sent as the audios list, and only each track's ids and url are kept.
     */
    fun getUrlsByTrackId(trackId: String): Observable<List<VkUrlHolder>> = call("audio.getById", "audios" to trackId)
            .map { audios(it).map { a -> VkUrlHolder(a.id, a.ownerId, a.url) } }

    /** The address that a track's url plays from. */
    fun resolveUrl(url: String): Observable<String> = call("audio.resolve", "url" to url).map { it as String }

    /**
     * A null query is left out, which asks for all groups.
     */
    fun getGroups(userId: Long, query: String?): Observable<List<Profile>> =
            call("groups.get", "user_id" to userId, "q" to query).map { groups(it) }

    fun searchGroups(query: String): Observable<List<Profile>> = call("groups.search", "q" to query).map { groups(it) }

    private fun groups(r: Any) = (r as JSONArray).mapObjects {
        // An absent description becomes "", and an empty photo becomes null.
        Profile(it.getLong("id"), it.getString("name"), it.optString("description"), it.optString("photo").ifEmpty { null })
    }

    /** A page from [startFrom] of the news feed: the favourite posts, a wall's ([ownerId]) or a hashtag's ([query]). */
    fun getNews(ownerId: Long?, favourite: Boolean, query: String?, startFrom: String?): Observable<ItemsResponse<Feed>> =
            call("newsfeed.get", "owner_id" to ownerId, "type" to if (favourite) "favourite" else null, "q" to query,
                    "start_from" to startFrom).map { r ->
                r as JSONObject
                // Each item needs likes, audios and the other required fields, or the whole page
                // fails. The type parameter is sent only for favourites. An empty or missing
                // next_from becomes null, which marks the last page.
                ItemsResponse(r.getJSONArray("items").mapObjects {
                    val likes = it.getJSONObject("likes")
                    Feed(it.getString("id"), it.getLong("owner_id"), it.getString("text"), audios(it.getJSONArray("audios")),
                            it.optJSONObject("playlist")?.let { p -> playlist(p) }, likes.getInt("like_num"),
                            likes.getBoolean("like_my"), likes.getInt("share_num"))
                }, r.optString("next_from").ifEmpty { null })
            }

    /**
     * The like flag is sent as 1 or 0, and the response is turned back into text for
     * LikeRepostInfo.parse.
     */
    fun likeUpdate(feedId: String, like: Boolean): Observable<LikeRepostInfo> =
            call("likes.toggle", "item_id" to feedId, "like" to if (like) 1 else 0).map { LikeRepostInfo.parse(it.toString()) }

    /**
     * Targets are sent comma-separated: [1, -20] gives "1,-20".
     */
    fun share(feedId: String, targets: LongArray): Observable<LikeRepostInfo> =
            call("wall.repost", "item_id" to feedId, "targets" to targets.joinToString(",")).map { LikeRepostInfo.parse(it.toString()) }

    fun getPlaylists(ownerId: Long): Observable<List<PlaylistVk>> =
            call("playlists.get", "owner_id" to ownerId).map { (it as JSONArray).mapObjects { p -> playlist(p) } }

    fun getPlaylistTracks(playlist: PlaylistVk): Observable<List<VkAudio>> =
            call("playlists.tracks", "owner_id" to playlist.ownerId, "id" to playlist.id).map { audios(it) }

    /** Adds another's playlist to the account's, or takes it away when it is added. */
    fun addOtherPlaylist(playlist: PlaylistVk): Observable<Boolean> =
            call("playlists.follow", "owner_id" to playlist.ownerId, "id" to playlist.id).map { it as Boolean }

    /**
     * Tracks are sent as their key list, together with the playlist's owner and id.
     */
    fun addToPlaylist(audios: List<VkAudio>, playlist: PlaylistVk): Observable<Boolean> =
            call("playlists.add", "owner_id" to playlist.ownerId, "id" to playlist.id, "audios" to keys(audios)).map { it as Boolean }

    fun removeFromPlaylist(audios: List<VkAudio>, playlist: PlaylistVk, reorder: Boolean): Observable<Boolean> =
            call("playlists.remove", "owner_id" to playlist.ownerId, "id" to playlist.id, "audios" to keys(audios)).map { it as Boolean }

    /**
     * One request covers every given track through its keys.
     */
    fun like(audios: List<VkAudio>): Observable<Boolean> = call("audio.like", "audios" to keys(audios)).map { it as Boolean }

    fun dislike(audios: List<VkAudio>): Observable<Boolean> = call("audio.dislike", "audios" to keys(audios)).map { it as Boolean }

    /** Shows the track as the account's status while the broadcast is on. */
    fun broadcastVk(audio: VkAudio): Observable<Boolean> = call("status.broadcast", "audio" to audio.key).map { it as Boolean }

    fun getBroadcastEnabled(): Observable<Boolean> = call("status.getBroadcast").map { it as Boolean }

    /**
     * The flag is sent as 1 or 0, and the call returns the boolean VK answers.
     */
    fun setBroadcast(enabled: Boolean): Observable<Boolean> =
            call("status.setBroadcast", "enabled" to if (enabled) 1 else 0).map { it as Boolean }

}

/** The profiles whose name holds [query], ignoring case. */
fun Observable<List<Profile>>.filterByQuery(query: String): Observable<List<Profile>> =
        map { list -> list.filter { it.name.contains(query, true) } }
