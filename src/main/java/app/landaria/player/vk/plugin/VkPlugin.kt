/*
 * Registers VK as a plugin and player, describes a VK page with VkState, wraps VK tracks in
 * VkAudios, and handles the VK sign-in result. VkState is what the VK fragments carry in their
 * arguments, and it rebuilds its track list with a blocking API call. When the player saves a
 * VkAudio to a file, the path goes into VkDB, where playUrl looks first.
 */
package app.landaria.player.vk.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.landaria.player.Datas.UrlDataLoader
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.main.AudioUrlData
import app.landaria.player.Datas.states.AbsState
import app.landaria.player.Datas.states.PlayerState
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.io
import app.landaria.player.plugin.AbsPlugin
import app.landaria.player.plugin.Plugins
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.helpers.VkDB
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import stubs.vk.VkSignInStandIn
import java.io.Serializable

/** The VK plugin: its player keeps the files saved of VK tracks in the VK database. */
object VkPlugin : AbsPlugin<VkState>(), Plugins.Player {
    const val NAME = "VK"
    const val pluginId = 1
    override val id = pluginId
    override val name = NAME

    override fun createPrefComponent(prefFragment: PrefFragment) = VkPrefComponent(prefFragment, this)

    override fun save(audio: AbsAudio, path: String, state: PlayerState) {
        // Other kinds of audio are not recorded.
        if (audio is VkAudio) VkDB.get().saveFile(audio, path)
    }
}

/**
 * A VK page: its type (0 the account's tracks, 7 its wall, 1 its playlists, 8 its saved tracks;
 * 2, 9, 10, 11 and 3, 12, 13, 14 the same of a user and of a group; 4 the account's groups, 20 a
 * search of groups, 17 a hashtag's posts, 18 a playlist; 21 the news, 22 the favourite posts, 23
 * the saved ones), the owner whose page it is, its title and its query.
 */
data class VkState(val type: Int, val query: String? = null, val ownerId: Long = VkAccount.getInstance().userId,
                   val title: String? = null, val playlistId: Long = 0) : AbsState<VkAudio>(), Serializable {
    /** The saved tabs list the kept files. */
    val isCacheMode: Boolean get() = type == 8 || type == 11 || type == 14 || type == 23

    override val playerType: Int get() = VkPlugin.pluginId

    /**
     * The query is dropped, so a search does not carry over to the new page.
     */
    fun fromState(type: Int, title: String?, ownerId: Long) = copy(type = type, title = title, ownerId = ownerId, query = null)

    /**
     * Loads the owner's tracks from offset 0 with blockingFirst, holding the calling thread until
     * the API answers.
     */
    override fun createList(): AudioList<VkAudio> = VkAudios(VkApi.getAudios(ownerId, 0).blockingFirst(), this)
}

/** A list of VK tracks. */
class VkAudios(audios: List<VkAudio>, state: AbsState<*>) : AudioList<VkAudio>(audios, state) {
    /**
     * The copy keeps this list's state, so a sublist still belongs to the same page.
     */
    override fun copy(audios: List<VkAudio>): AudioList<VkAudio> = VkAudios(audios, state())

    /** A track's address is asked of VK on the player's load thread, and handed back on the main thread. */
    override fun urlDataLoader(index: Int): UrlDataLoader<AudioUrlData<*>> =
            UrlDataLoader(super.urlDataLoader(index).source.io(Schedulers.from(Async.executor())))

    companion object {
        /** The track id that the server finds a track's addresses by. */
        fun trackIdCache(): (VkAudio) -> String? = { it.key }
    }
}

/**
 * handleVkLoginResult answers only to this request code; for any other it returns false and leaves
 * the result to other handlers.
 */
const val VK_LOGIN_REQUEST = 7301

/** Signs in to VK through the sign-in service, whose answer comes to handleVkLoginResult. */
fun switchVkAccount(fragment: Fragment) {
    // The result is handed over at once as RESULT_OK, so the account is set before this returns.
    fragment.requireActivity().handleVkLoginResult(VK_LOGIN_REQUEST, Activity.RESULT_OK, VkSignInStandIn.signIn())
}

/** Keeps the account that signed in and tells the app (vk_log_in); false when the result is not VK's. */
fun Context.handleVkLoginResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Any other request code returns false at once; VK's code returns true even when the result is
    // not OK or has no data, and then nothing changes.
    if (requestCode != VK_LOGIN_REQUEST) return false
    if (resultCode == Activity.RESULT_OK && data != null) {
        // A missing user_id gives 0 and a missing login an empty string.
        VkAccount.getInstance().logIn(data.getLongExtra("user_id", 0), data.getStringExtra("login") ?: "")
        EventBus.getDefault().post(ActionEvent("app.landaria.player.action.vk_log_in"))
    }
    return true
}
