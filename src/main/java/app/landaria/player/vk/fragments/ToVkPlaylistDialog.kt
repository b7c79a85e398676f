/*
 * Shows a dialog of the signed-in account's playlists and adds the tracks given to newInstance to
 * the one tapped. The list loads asynchronously after the dialog is built, so it starts empty; a
 * tap reads the tracks from the "audios" argument, starts the add, shows a success or error
 * message when it answers, and dismisses at once without waiting.
 */
package app.landaria.player.vk.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.landaria.player.Fragments.withArguments
import app.landaria.player.R
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.Messages
import app.landaria.player.Utils.io
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.PlaylistVk
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.data.VkAccount

/** Adds tracks to one of the account's playlists, as chosen. */
class ToVkPlaylistDialog : DialogFragment() {
    private var playlists: List<PlaylistVk> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = ListView(context)
        VkApi.getPlaylists(VkAccount.getInstance().userId).io().subscribe({
            // Kept next to the adapter so that a tapped position maps to the same playlist.
            playlists = it
            list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, it.map { p -> p.title })
        }, Errors.handler())
        list.setOnItemClickListener { _, _, position, _ ->
            val audios = arguments!!.getParcelableArrayList<VkAudio>("audios")!!
            VkApi.addToPlaylist(audios, playlists[position]).io()
                    .subscribe({ Messages.show(if (it) R.string.successfully else R.string.error) }, Errors.handler())
            dismiss()
        }
        return AlertDialog.Builder(context).setTitle(R.string.to_playlist).setView(list).create()
    }

    companion object {
        fun newInstance(audios: ArrayList<VkAudio>): ToVkPlaylistDialog = ToVkPlaylistDialog().withArguments {
            putParcelableArrayList("audios", audios)
        }
    }
}
