/*
 * Installs a sureListener that reads both fields when the dialog is confirmed. Each field is
 * parsed on its own, so either of them, both or neither may take effect.
 */
package app.landaria.player.Dialogs

import android.os.Bundle
import android.view.View
import android.widget.EditText
import app.landaria.player.App
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.Fragments.withArguments
import app.landaria.player.R
import app.landaria.player.Services.PlayingService
import org.greenrobot.eventbus.EventBus
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * The sleep timer: the player goes to sleep after a number of minutes (its running timer,
 * cancelled when the player goes to sleep) or of tracks. An empty field sets nothing.
 */
class SleepDialog : AlertDialog() {
    companion object {
        /**
         * Shared by every dialog, so a new minutes value cancels the previous timer before
         * replacing it.
         */
        var timer: Timer? = null

        fun newInstance(): SleepDialog = SleepDialog().withArguments {
            putInt("layoutId", R.layout.dialog_sleep)
            putBoolean("showLeftButton", true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sureListener = {
            view.findViewById<EditText>(R.id.sleepMinutes).text.toString().toIntOrNull()?.let { minutes ->
                timer?.cancel()
                timer = Timer().apply {
                    // The Long multiply keeps large values from overflowing Int: 40000 minutes
                    // make 2,400,000,000 ms, which is past Int's limit.
                    schedule(minutes * 60000L) {
                        // The Timer's own thread posts to the main handler, so the event goes out
                        // on the main thread.
                        App.mainHandler().post { EventBus.getDefault().post(ActionEvent("app.landaria.player.action.sleep")) }
                    }
                }
            }
            view.findViewById<EditText>(R.id.sleepTracks).text.toString().toIntOrNull()?.let { PlayingService.resetSleepTracks(it) }
        }
    }
}
