/*
 * Drives the multi-select action mode for a VK track list, turning menu clicks into work on the
 * selected tracks: cache deletion, playlist removal, dislikes, likes, adding to a playlist and
 * bulk downloads. Each action reads the adapter's audio list together with the selection mask and
 * runs its slow part off the main thread through Rx. Results return to the fragment and are bound
 * to its ON_DESTROY event. The extension functions at the end share one subscribe path that shows
 * a success or error message for every VK API call that returns a Boolean.
 */
package app.landaria.player.vk.helpers

import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.lifecycle.Lifecycle
import app.landaria.player.App
import app.landaria.player.R
import app.landaria.player.Datas.main.DownloadData
import app.landaria.player.Dialogs.SureDialog
import app.landaria.player.Fragments.AbsTracksFragment
import app.landaria.player.Fragments.BaseFragment
import app.landaria.player.Helpers.actioncontroller.ActionController
import app.landaria.player.Services.DownloadingService
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.Messages
import app.landaria.player.Utils.io
import app.landaria.player.extensions.toArrayList
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.PlaylistVk
import app.landaria.player.vk.api.model.VkAudio
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.fragments.ToVkPlaylistDialog
import app.landaria.player.vk.plugin.VkAudios
import app.landaria.player.vk.plugin.VkState
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import java.util.ArrayList
import java.util.concurrent.Callable
import kotlin.math.min

/**
 * Uses the fragment, adapter and menu handling from ActionController and adds VK-specific menu
 * items and actions on top.
 */
class MultipleActionVkController(fragment: AbsTracksFragment<*, *>) : ActionController(fragment) {

    /**
     * Holds the pending download scan; while it is non-null, downloadAll ignores further requests.
     * It is reset only when the scan result arrives.
     */
    private var downloadDisposable: Disposable? = null

    override fun onCreateActionMode(menu: Menu, inflater: MenuInflater) {
        super.onCreateActionMode(menu, inflater)
        // The cache-all item is shown only outside cache mode, since in cache mode the listed
        // tracks are already cached.
        if (!(fragment.state as VkState).isCacheMode) {
            inflater.inflate(R.menu.bar_cache_all, menu)
        }
    }

    override fun getMenuRes(): Int = R.menu.action_mode_vk_my

    override fun onActionItemClicked(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemDownloadAll) {
            downloadAll()
            return true
        }
        return super.onActionItemClicked(item)
    }

    fun downloadAll() {
        if (downloadDisposable != null) {
            // already downloading
            return
        }

        // A null mask means every track in the list, not only the selected ones.
        if (adapter != null && adapter!!.count != 0) {
            downloadSelected(null)
            return
        }

        Messages.show(R.string.error_nothing_to_download)
    }

    override fun onPrepareActionMode(menu: Menu) {
        super.onPrepareActionMode(menu)
        // These items come from the inherited menu and are taken out of this controller's action
        // bar.
        menu.removeItem(R.id.itemLike)
        menu.removeItem(R.id.itemDislike)
        menu.removeItem(R.id.itemToPlaylist)
        menu.removeItem(R.id.itemDeleteTrack)
    }

    override fun onClickActionMode(id: Int, selected: BooleanArray): Boolean {
        when (id) {
            R.id.itemDeleteCache -> {
                val list = adapter!!.audioList.selectedTracks(selected) as MutableList<VkAudio>
                // The dialog is shown only if at least one selected track has a cache to delete.
                if (VkDB.get().hasCached(list)) {
                    // the confirmation can be skipped once the user has chosen so
                    if (App.prefs().getBoolean(SURE_DELETE_CACHE_KEY, false)) {
                        deleteCachedTracks(list, selected)
                    } else {
                        // The dialog stores the checkbox choice under SURE_DELETE_CACHE_KEY, and
                        // the preference check above reads that same key.
                        val dialog = SureDialog.newInstance(SURE_DELETE_CACHE_KEY, fragment.getString(R.string.delete_cache), 0)
                        dialog.setShowCheckbox(true)
                        dialog.setOnSure {
                            deleteCachedTracks(list, selected)
                        }
                        dialog.show(fragment.fragmentManager!!, "SureDialog_vk_multi")
                    }
                } else {
                    Messages.show("You didn't select any cached track")
                }
            }
            R.id.itemDeleteTrack -> {
                val state = adapter!!.audioList.state() as VkState
                // The list state's ownerId is passed as the playlist id. On success, the rows are
                // removed through startVkDeleteAction.
                removeTracksFromPlaylist(state.ownerId, adapter!!.audioList as VkAudios, selected)
                        .startVkDeleteAction(adapter!!.audioList as VkAudios, selected, fragment)
            }
            R.id.itemToPlaylist -> {
                val audios = adapter!!.audioList.selectedTracks(selected)
                val dialog = ToVkPlaylistDialog.newInstance(toArrayList(audios as MutableList<VkAudio>))
                dialog.show(fragment.fragmentManager!!, "ToVkPlaylistDialog")
            }
            R.id.itemLike -> {
                val audios = adapter!!.audioList.selectedTracks(selected)
                VkTracks.like(audios as MutableList<VkAudio>, fragment)
            }
            R.id.itemDislike -> {
                dislikeTracks(adapter!!.audioList as VkAudios, selected)
                        .startVkDeleteAction(adapter!!.audioList as VkAudios, selected, fragment)
            }
            R.id.itemDownload -> {
                downloadSelected(selected)
            }
            else -> return super.onClickActionMode(id, selected)
        }

        return true
    }

    @SuppressLint("CheckResult")
    private fun deleteCachedTracks(list: List<VkAudio>, selected: BooleanArray) {
        // The progress indicator stays on until the subscribe callback runs.
        fragment.setProgressVisible(true)

        Completable.fromAction { VkDB.get().deleteCache(list) }
            .io(VkDbScheduler.get())
            .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
            .subscribe {
                fragment.setProgressVisible(false)
                // In cache mode an uncached track no longer belongs in the list, so its row is
                // removed; otherwise the rows stay and are redrawn to update their cache status.
                if ((adapter!!.audioList.state() as VkState).isCacheMode) {
                    adapter!!.audioList.removeSelected(selected)
                } else {
                    adapter!!.notifyDataSetChanged()
                }
            }
    }

    private fun downloadSelected(selected: BooleanArray?) {
        // Scans the list on an io thread so a long list does not block the UI.
        val scan = Async.io(
            Callable {
                val audios = adapter!!.audioList as VkAudios
                // The mask may be shorter or longer than the list; taking the minimum keeps every
                // index within both.
                val size = if (selected == null) audios.size() else min(audios.size(), selected.size)
                val downloadDataList = ArrayList<DownloadData>()

                for (i in 0 until size) {
                    if (selected == null || selected[i]) {
                        val audio = audios.get(i)
                        // Skips tracks that are already cached or downloaded, so only missing
                        // files are queued.
                        if (!audio.isCachedLocally && !audio.isDownloaded(false)) {
                            downloadDataList.add(VkTracks.toDownloadData(audios, i, true))
                        }

                        // This check runs after the track at index i is handled, so with
                        // downloadLimit 2000 the last index examined is 2001. Unselected indices
                        // never reach this check.
                        if (i > downloadLimit) break
                    }
                }

                return@Callable downloadDataList
            }
        )

        downloadDisposable = scan.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
            .subscribe {
                // Clearing the field here allows downloadAll to start again once this scan has
                // finished.
                downloadDisposable = null
                if (it.size > 0) {
                    DownloadingService.enqueue(it)
                } else {
                    Messages.show(App.instance.getString(R.string.error_nothing_to_download))
                }
            }
    }

    companion object {
        private var SURE_DELETE_CACHE_KEY = "sureDeleteMultiCache"
        /**
         * Only this class can change the limit, because the setter is private.
         */
        var downloadLimit = 2000
            private set

        fun dislikeTracks(audios: VkAudios, selected: BooleanArray): Observable<Boolean> {
            val selectedAudios = audios.selectedTracks(selected)
            return VkApi.dislike(selectedAudios)
        }

        fun removeTracksFromPlaylist(
            playlistId: Long,
            audios: VkAudios,
            selected: BooleanArray
        ): Observable<Boolean> {
            val selectedAudios = audios.selectedTracks(selected)
            // The title is left empty and the current account's user id is set as the owner; only
            // the id and owner describe the playlist for the API call.
            val playlist = PlaylistVk(id = playlistId, ownerId = VkAccount.getInstance().userId, title = "")

            return VkApi.removeFromPlaylist(selectedAudios, playlist, false)
        }
    }
}

fun Observable<Boolean>.startVkDeleteAction(
    audios: VkAudios,
    selected: BooleanArray,
    fragment: BaseFragment
) {
    startVkAction(fragment) {
        // Removing rows by mask is safe only while the mask still matches the list one to one. If
        // the list has changed size since the selection was made, no rows are removed.
        if (audios.size() == selected.size) {
            audios.removeSelected(selected)
        }
    }
}

fun Observable<Boolean>.startVkAction(
    fragment: BaseFragment,
    onSuccess: () -> Unit
) {
    // Runs the request on the io scheduler and drops the result if the fragment is destroyed
    // first. A true result shows success and runs onSuccess, false shows a generic error, and a
    // thrown error goes to Errors.handler.
    io()
        .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
        .subscribe({ res ->
            if (res) {
                Messages.show(R.string.successfully)
                onSuccess()
            } else {
                Messages.show(R.string.error)
            }
        }, Errors.handler())
}
