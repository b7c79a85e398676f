/*
 * Shows the current track and the play, shuffle and loop labels, and turns each button press into
 * an intent to PlayingService through ServiceStarter. update reads the labels from
 * PlayingService's static state, and it runs on every start and on every ActionEvent posted to
 * EventBus, on the main thread. The fragment is registered on the bus only from onStart to onStop,
 * so no event reaches it while it is stopped, and onStart refreshes whatever it missed. The ad
 * container is exposed for other code to fill and to show or hide.
 */
package app.landaria.player.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.Dialogs.LoopDialog
import app.landaria.player.R
import app.landaria.player.Services.PlayingService
import app.landaria.player.Services.ServiceStarter
import app.landaria.player.Utils.MetadataUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The playback panel: the current track and the player's controls, and the container of the
 * playback ad.
 */
class PlaybackFragment : Fragment() {
    /**
     * Set in onCreateView; update and setAdShown rely on them, and onStart runs only after the
     * view exists.
     */
    private lateinit var title: TextView
    private lateinit var artist: TextView
    private lateinit var play: Button
    private lateinit var shuffle: Button
    private lateinit var loop: Button
    private lateinit var adContainer: ViewGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_playback, container, false)
        title = view.findViewById(R.id.playbackTitle)
        artist = view.findViewById(R.id.playbackArtist)
        play = view.findViewById(R.id.playbackPlay)
        shuffle = view.findViewById(R.id.playbackShuffle)
        loop = view.findViewById(R.id.playbackLoop)
        adContainer = view.findViewById(R.id.playbackAdContainer)
        play.setOnClickListener { send("app.landaria.player.action.play") }
        view.findViewById<View>(R.id.playbackPrevious).setOnClickListener { send("app.landaria.player.action.previous") }
        view.findViewById<View>(R.id.playbackNext).setOnClickListener { send("app.landaria.player.action.next") }
        shuffle.setOnClickListener { send("app.landaria.player.action.shuffle") }
        loop.setOnClickListener {
            // Only the loop button adds an extra, the display_loop_toast flag, to its intent.
            send("app.landaria.player.action.loop", Intent().putExtra("app.landaria.player.extra.display_loop_toast", true))
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // the service lives while the player shows, to take the list the screen hands it
        send(null)
        update()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    private fun send(action: String?, extras: Intent = Intent()) {
        val context = requireContext()
        // Copies the extras into a new intent aimed at PlayingService with the given action. A
        // null action starts the service without a command.
        ServiceStarter(context, Intent(extras).setClass(context, PlayingService::class.java).setAction(action)).run()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ActionEvent) {
        update()
    }

    private fun update() {
        val audio = PlayingService.currentAudioOrNull()
        title.text = audio?.title ?: getString(R.string.nothing_playing)
        // formatArtist may give null, which is shown as empty text.
        artist.text = MetadataUtils.formatArtist(audio?.artist) ?: ""
        play.setText(if (PlayingService.isPlaying) R.string.pause else R.string.play)
        shuffle.setText(if (PlayingService.isShuffle()) R.string.shuffle_on else R.string.shuffle_off)
        // The loop mode's ordinal indexes LOOP_LIST_DATAS, so that array must follow the order of
        // the loop enum.
        loop.setText(LoopDialog.LOOP_LIST_DATAS[PlayingService.loop.ordinal].titleId())
    }

    fun getAdContainer(): ViewGroup = adContainer

    /** Shows the ad's container while it holds an ad. */
    fun setAdShown(shown: Boolean) {
        adContainer.visibility = if (shown) View.VISIBLE else View.GONE
    }

    companion object {
        /** The panel shows no cover of its own, so it never stops a cover download. */
        fun isCoverDownloadEnabled(): Boolean = true
    }
}
