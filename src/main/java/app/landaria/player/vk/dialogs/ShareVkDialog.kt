/*
 * Lets the user share a post through a dialog. It builds a multiple-choice list, loads the
 * account's groups in the background, and fills the list with the own-wall entry (for wall posts)
 * followed by those groups. On the share button, checked rows map back to ids through targets,
 * whose order matches the list rows. VkApi.share then posts to them, and on success the listener
 * gets those ids. The group load is disposed in onDestroy.
 */
package app.landaria.player.vk.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.landaria.player.Fragments.withArguments
import app.landaria.player.R
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.io
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.Profile
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.fragments.loadGroups
import io.reactivex.disposables.Disposable

/**
 * Shares a post: to the account's own wall (offered for wall posts) and to its groups, as chosen.
 */
class ShareVkDialog : DialogFragment() {
    /** Who the post was shared to. */
    class Users(val ids: LongArray) {
        val isEmpty: Boolean get() = ids.isEmpty()
    }

    /**
     * Optional; without it the post is still shared.
     */
    private var listener: ((Users?) -> Unit)? = null
    /**
     * Empty until the groups arrive. Pressing share before then finds no checked rows and returns
     * without a request.
     */
    private var targets: List<Profile> = emptyList()
    private var loading: Disposable? = null

    fun setOnSharedListener(listener: (Users?) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = ListView(context).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        // The account's own wall is offered as a Profile carrying the user's id, placed first in
        // the list.
        val own = if (arguments!!.getBoolean("fromWall")) listOf(Profile(VkAccount.getInstance().userId, getString(R.string.my_wall))) else emptyList()
        loading = loadGroups().io().subscribe({ groups ->
            targets = own + groups
            // The adapter is set only once targets is filled, so row i always stands for
            // targets[i].
            list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_multiple_choice, targets.map { it.name })
        }, Errors.handler())
        return AlertDialog.Builder(context).setTitle(R.string.share).setView(list)
                .setPositiveButton(R.string.share) { _, _ -> share(list) }.create()
    }

    private fun share(list: ListView) {
        // Row positions index targets directly: with rows wall, A, B and rows 0 and 2 checked, the
        // ids are the wall's and B's.
        val ids = targets.filterIndexed { i, _ -> list.isItemChecked(i) }.map { it.id }.toLongArray()
        // The listener set at tap time is the one called when the request finishes.
        val listener = listener
        // With nothing checked, no request is made and the listener is not called.
        if (ids.isEmpty()) return
        VkApi.share(arguments!!.getString("feedId")!!, ids).io().subscribe({ listener?.invoke(Users(ids)) }, Errors.handler())
    }

    override fun onDestroy() {
        // Stops a group load that has not finished, so its callback never touches the dialog's
        // list.
        loading?.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * feedId and fromWall travel in the arguments, which onCreateDialog and share read back.
         */
        fun newInstance(feedId: String, fromWall: Boolean): ShareVkDialog = ShareVkDialog().withArguments {
            putString("feedId", feedId)
            putBoolean("fromWall", fromWall)
        }
    }
}
