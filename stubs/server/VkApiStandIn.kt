// Stand-in for the VK API server: does the methods that VkApi calls on the data of stubs/vk/vk_data.json
// (audios by owner and offset, groups and their search, the news feed, likes, shares, playlists, an owner's
// own and those it follows, and their tracks, dislikes, the broadcast flag), and serves the tracks as WAV
// files of their duration.
package stubs.server

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VkApiStandIn {
    val data = JSONObject(File("stubs/vk/vk_data.json").readText())
    private val pageSize = 2

    fun dispatch(request: RecordedRequest): MockResponse? = synchronized(this) {
        val url = request.requestUrl
        val path = url.encodedPath()
        return when {
            // The real VK API answers a failed call with an error object that holds error_code and
            // error_msg, but this stub puts the plain string "bad request" under "error".
            path.startsWith("/method/") -> answer(path.removePrefix("/method/"), url)
                    ?.let { MockResponse().setBody(JSONObject().put("response", it).toString()) }
                    ?: MockResponse().setBody(JSONObject().put("error", "bad request").toString())
            path.startsWith("/vk/files/") -> audio(path.removePrefix("/vk/files/").removeSuffix(".wav"))
                    ?.let { MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(it.getInt("duration")))) }
                    ?: MockResponse().setResponseCode(404)
            else -> null
        }
    }

    private fun list(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun key(o: JSONObject) = "${o.getLong("owner_id")}_${o.getLong("id")}"

    private fun audio(key: String) = list("audios").firstOrNull { key(it) == key }

    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getJSONArray(it).let { p -> "${p.getLong(0)}_${p.getLong(1)}" } }

    private fun track(o: JSONObject, url: HttpUrl) = JSONObject(o.toString())
            .put("url", url.resolve("/vk/audio/${key(o)}?extra=${key(o).hashCode()}").toString())

    private fun tracks(keys: List<String>, url: HttpUrl) = JSONArray(keys.mapNotNull { audio(it) }.map { track(it, url) })

    private fun members(group: JSONObject) = group.getJSONArray("members").let { m -> (0 until m.length()).map { m.getLong(it) } }

    private fun groups(all: Boolean, user: Long, q: String?) = JSONArray(list("groups").filter {
        (all || user in members(it)) && (q == null || it.getString("name").contains(q, true))
    }.map { JSONObject(it.toString()).apply { remove("members") } })

    private fun playlist(owner: Long, id: Long) = list("playlists").firstOrNull { it.getLong("owner_id") == owner && it.getLong("id") == id }

    private fun post(id: String) = list("posts").first { it.getString("id") == id }

    private fun likes(post: JSONObject, user: Long) = JSONObject().put("like_num", post.getInt("likes"))
            .put("like_my", post.getJSONArray("liked").toString().contains("$user"))
            .put("share_num", post.getInt("shares")).put("share_my", false)

    /**
     * The real VK API needs an access_token and a version parameter v on each call, while this
     * stub never reads either one and answers only for the account in the data file.
     */
    private fun answer(method: String, url: HttpUrl): Any? {
        fun p(name: String) = url.queryParameter(name)
        val user = data.getJSONObject("account").getLong("id")
        return when (method) {
            "audio.get" -> tracks(list("audios").filter { it.getLong("owner_id") == p("owner_id")!!.toLong() }
                    .map { key(it) }.drop(p("offset")?.toInt() ?: 0), url)
            "audio.getById" -> tracks(p("audios")!!.split(','), url)
            "audio.resolve" -> p("url")!!.substringAfter("/vk/audio/").substringBefore('?').takeIf { audio(it) != null }
                    ?.let { url.resolve("/vk/files/$it.wav").toString() }
            "audio.dislike" -> { p("audios")!!.split(',').forEach { data.getJSONArray("disliked").put(it) }; true }
            "audio.like" -> p("audios")!!.split(',').all { audio(it) != null }
            "groups.get" -> groups(false, p("user_id")!!.toLong(), p("q"))
            "groups.search" -> groups(true, user, p("q")!!)
            "newsfeed.get" -> {
                val posts = list("posts").filter { (p("type") != "favourite" || it.getBoolean("favourite"))
                        && (p("owner_id") == null || it.getLong("owner_id") == p("owner_id")!!.toLong())
                        && (p("q") == null || it.getString("text").contains("#" + p("q"))) }
                val from = p("start_from")?.toInt() ?: 0
                JSONObject().put("items", JSONArray(posts.drop(from).take(pageSize).map { post ->
                    JSONObject().put("id", post.getString("id")).put("owner_id", post.getLong("owner_id")).put("text", post.getString("text"))
                            .put("audios", tracks(ids(post.getJSONArray("audios")), url))
                            .put("playlist", post.optJSONArray("playlist")?.let { pl ->
                                playlist(pl.getLong(0), pl.getLong(1))?.let { playlistJson(it, user) } })
                            .put("likes", likes(post, user))
                })).put("next_from", if (from + pageSize < posts.size) "${from + pageSize}" else null)
            }
            "likes.toggle" -> post(p("item_id")!!).let { post ->
                val liked = post.getJSONArray("liked")
                val index = (0 until liked.length()).firstOrNull { liked.getLong(it) == user }
                if (p("like") == "1" && index == null) { liked.put(user); post.put("likes", post.getInt("likes") + 1) }
                if (p("like") == "0" && index != null) { liked.remove(index); post.put("likes", post.getInt("likes") - 1) }
                likes(post, user)
            }
            "wall.repost" -> post(p("item_id")!!).let { post ->
                post.put("shares", post.getInt("shares") + p("targets")!!.split(',').size); likes(post, user).put("share_my", true)
            }
            "playlists.get" -> p("owner_id")!!.toLong().let { owner -> JSONArray(list("playlists").filter {
                it.getLong("owner_id") == owner || it.getJSONArray("followers").let { f -> (0 until f.length()).any { i -> f.getLong(i) == owner } }
            }.map { playlistJson(it, user) }) }
            "playlists.tracks" -> playlist(p("owner_id")!!.toLong(), p("id")!!.toLong())?.let { tracks(ids(it.getJSONArray("tracks")), url) }
            "playlists.follow" -> playlist(p("owner_id")!!.toLong(), p("id")!!.toLong())?.let {
                val followers = it.getJSONArray("followers")
                val index = (0 until followers.length()).firstOrNull { i -> followers.getLong(i) == user }
                if (index == null) followers.put(user) else followers.remove(index)
                true
            }
            "playlists.add", "playlists.remove" -> playlist(p("owner_id")!!.toLong(), p("id")!!.toLong())?.let {
                val keys = ids(it.getJSONArray("tracks")).toMutableList()
                val given = p("audios")!!.split(',')
                if (method == "playlists.add") keys.addAll(given.filter { k -> k !in keys && audio(k) != null }) else keys.removeAll(given)
                it.put("tracks", JSONArray(keys.map { k -> JSONArray(k.split('_').map { n -> n.toLong() }) }))
                true
            }
            "status.broadcast" -> if (data.getBoolean("broadcast") && audio(p("audio")!!) != null) { data.put("status", p("audio")); true } else false
            "status.getBroadcast" -> data.getBoolean("broadcast")
            "status.setBroadcast" -> { data.put("broadcast", p("enabled") == "1"); true }
            else -> null
        }
    }

    private fun playlistJson(playlist: JSONObject, user: Long) = JSONObject().put("id", playlist.getLong("id"))
            .put("owner_id", playlist.getLong("owner_id")).put("title", playlist.getString("title"))
            .put("count", playlist.getJSONArray("tracks").length())
            .put("added", playlist.getJSONArray("followers").toString().contains("$user"))

    companion object {
        /** A 16-bit mono PCM WAV at 8 kHz of a quiet tone, [seconds] long. */
        fun wav(seconds: Int): ByteArray {
            val samples = 8000 * seconds
            val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                    .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                    .put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) buffer.putShort((Math.sin(i * 0.2) * 3000).toInt().toShort())
            return buffer.array()
        }
    }
}
