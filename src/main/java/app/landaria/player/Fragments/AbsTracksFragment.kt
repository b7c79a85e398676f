/*
 * Adds track playback and selection to the list screen. onViewCreated turns on modal multi-choice
 * when createController returns a controller. TracksAdapter draws its rows from an AudioList and
 * redraws them when that list notifies. A tap maps the row to a track index and hands the list and
 * the index to PlayingService through the companion's play.
 */
package app.landaria.player.Fragments

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import app.landaria.player.Adapters.AbsAudiosAdapter
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Datas.main.AudioList
import app.landaria.player.R
import app.landaria.player.Helpers.actioncontroller.ActionController
import app.landaria.player.Services.PlayingService
import app.landaria.player.Services.ServiceStarter
import org.greenrobot.eventbus.EventBus
import java.util.Observer

/**
 * A list of tracks: a tap plays the list from that track through PlayingService; a long tap starts
 * the selection, whose actions its ActionController does.
 */
abstract class AbsTracksFragment<T : AbsAudio, S> : AbsListFragment<T, AbsTracksFragment.TracksAdapter, S>() {
    var controller: ActionController? = null
        private set

    abstract fun createController(): ActionController?

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        // This runs before super.onViewCreated, which starts the first load, so the choice mode is
        // in place before any rows appear. With no controller the list keeps its default choice
        // mode and has no selection.
        controller = createController()?.also {
            listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
            listView.setMultiChoiceModeListener(it)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /** The positions that are selected, as the list's checked items give them. */
    fun selected(): BooleanArray {
        val checked = listView.checkedItemPositions
        // checkedItemPositions is null outside a choice mode, so every entry is then false; with
        // no adapter the array is empty.
        return BooleanArray(adapter?.count ?: 0) { checked?.get(it) ?: false }
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val audios = adapter?.audioList ?: return
        // With no adapter, or on a row that trackIndex maps to null, nothing plays.
        play(requireContext(), audios, adapter!!.trackIndex(position) ?: return)
    }

    /** The rows of a track list: one a track, with the fields chosen in the settings, redrawn when the list changes. */
    open class TracksAdapter(val context: Context, val audioList: AudioList<*>) : BaseAdapter() {
        /**
         * Any change the AudioList reports, whatever its argument, redraws every row.
         */
        private val observer = Observer { _, _ -> notifyDataSetChanged() }

        init {
            audioList.addObserver(observer)
        }

        /** The track that the row at [position] shows, if it shows one. */
        open fun trackIndex(position: Int): Int? = position

        override fun getCount(): Int = audioList.size()

        override fun getItem(position: Int): Any = audioList.get(position)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the list offers one, and inflates a new one only
            // otherwise.
            val view = convertView ?: View.inflate(context, R.layout.item_track, null)
            val audio = audioList.get(position)
            view.findViewById<TextView>(android.R.id.text1).text = AbsAudiosAdapter.field(audio, AbsAudiosAdapter.topfield)
            view.findViewById<TextView>(android.R.id.text2).text = AbsAudiosAdapter.field(audio, AbsAudiosAdapter.bottomfield)
            view.findViewById<TextView>(R.id.textAdditional).text = AbsAudiosAdapter.field(audio, AbsAudiosAdapter.additionalfield)
            return view
        }
    }

    companion object {
        /** Hands the list and the tapped track to PlayingService, which loads and plays it. */
        fun play(context: Context, audios: AudioList<*>, index: Int) {
            // The order is as written: the list goes out on the EventBus first, then the service
            // gets the load action with the index, then the instant play action.
            EventBus.getDefault().post(PlayingService.ServiceContentMessage(audios, index))
            ServiceStarter(context, Intent(context, PlayingService::class.java)
                    .setAction("app.landaria.player.action.load").putExtra("index_track", index)).run()
            ServiceStarter(context, Intent(context, PlayingService::class.java).setAction("app.landaria.player.action.Instantly.Play")).run()
        }
    }
}
