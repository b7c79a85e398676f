/*
 * Shows one ListView that lists either folders or one folder's tracks, chosen by the "folder"
 * argument. Without the argument, the scan and the folder query run through Async.io, each row
 * shows only the last part of the folder's path, and a tap opens a new LibraryFragment with the
 * full path as its argument. With the argument, PlayerState builds the track list off the main
 * thread, and a tap plays that list from the tapped row. The subscription is kept in loading so
 * that onDestroyView can dispose it and no result lands on a destroyed view.
 */
package app.landaria.player.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.landaria.player.Datas.states.PlayerState
import app.landaria.player.Helpers.playlistDb
import app.landaria.player.Tasks.MediaScanner
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.ViewUtils
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.Callable

/**
 * The local library: scans the scan folders and lists the folders that hold tracks. A folder (the
 * "folder" argument) lists its tracks, and a tap hands the folder's list and the tapped position to
 * the playing service.
 */
class LibraryFragment : BaseFragment() {
    /**
     * Holds the one running load. It is replaced on each onCreateView and disposed in
     * onDestroyView.
     */
    private var loading: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val folder = arguments?.getString("folder")
        loading = if (folder == null) {
            Async.io(Callable {
                MediaScanner.scanner.scan()
                // Copies column 0 of each cursor row into a list sized by the cursor's count, then
                // closes the cursor. An empty result gives an empty list.
                playlistDb().folders().use { cursor -> List(cursor.count) { cursor.moveToPosition(it); cursor.getString(0) } }
            }).subscribe({ folders ->
                list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, folders.map { File(it).name })
                // folders keeps the full paths, so the tapped position maps back to a path even
                // though the rows show names only.
                list.setOnItemClickListener { _, _, position, _ ->
                    showFragment(LibraryFragment().withArguments { putString("folder", folders[position]) }, true)
                }
                ViewUtils.animateList(list)
            }, Errors.handler())
        } else {
            Async.io(Callable { PlayerState(2, folder, 0).createList() }).subscribe({ audios ->
                list.adapter = AbsTracksFragment.TracksAdapter(list.context, audios)
                list.setOnItemClickListener { _, _, position, _ -> AbsTracksFragment.play(requireContext(), audios, position) }
                ViewUtils.animateList(list)
            }, Errors.handler())
        }
        return list
    }

    override fun onDestroyView() {
        loading?.dispose()
        super.onDestroyView()
    }
}
