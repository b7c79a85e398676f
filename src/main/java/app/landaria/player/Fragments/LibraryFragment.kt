package app.landaria.player.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.landaria.player.Datas.main.AudioList
import app.landaria.player.Datas.states.LibraryState
import app.landaria.player.Tasks.MediaScanner
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.MetadataUtils
import io.reactivex.disposables.Disposable
import java.util.concurrent.Callable

/**
 * The local library: scans the scan folders, lists their tracks, and hands the list and the
 * tapped position to the playing service.
 */
class LibraryFragment : Fragment() {
    private var audios: AudioList<*>? = null
    private var loading: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        list.setOnItemClickListener { _, _, position, _ -> audios?.let { AbsTracksFragment.play(requireContext(), it, position) } }
        loading = Async.io(Callable {
            MediaScanner.scanner.scan()
            LibraryState().createList()
        }).subscribe({ audios ->
            this.audios = audios
            list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1,
                    audios.audios.map { listOfNotNull(it.title, MetadataUtils.formatArtist(it.artist)).joinToString(" - ") })
        }, Errors.handler())
        return list
    }

    override fun onDestroyView() {
        loading?.dispose()
        super.onDestroyView()
    }
}
