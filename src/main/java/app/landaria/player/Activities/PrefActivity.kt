/*
 * Settings host that is subscribed to the EventBus from onCreate to onDestroy. On a track change
 * or a reloaded image it loads the playing track's cover, stores the cover's palette colour in
 * coverColor, recomputes mainColor through setIntColor and pushes colorFilter to every listener.
 * refreshColors iterates over a copy of the listeners, so a listener may remove itself while being
 * told.
 */
package app.landaria.player.Activities

import android.os.Bundle
import app.landaria.player.AbsMainActivity
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.Services.PlayingService
import app.landaria.player.Utils.PaletteUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The screen that hosts the settings (PrefFragment), which it gives their look: the elements'
 * colour and power saving.
 */
abstract class PrefActivity : AbsMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate; EventBus otherwise keeps a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun isPowerSavingEnabled() = powerSavingEnabled

    /** Tells the listeners the elements' current colour. */
    fun refreshColors() = colorFilterListeners.toList().forEach { it.applyColorFilter(colorFilter) }

    /** Another track, or its cover downloaded: its cover's colour is kept and the elements' colour set anew. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrackEvent(event: ActionEvent) {
        // Only these two actions matter; any other ActionEvent is ignored.
        if (event.action() != "app.landaria.player.action.TrackChanged" && event.action() != "app.landaria.player.action.reload_image") return
        PlayingService.currentAudioOrNull()?.loadCover()?.subscribe { cover ->
            coverColor = cover.bitmap()?.let { PaletteUtils.extractColors(it).backgroundColor() }
            // Runs after coverColor is assigned, because setIntColor reads it. A cover without a
            // bitmap leaves coverColor null, so the saved colour is used.
            setIntColor(false, this)
            refreshColors()
        }
    }
}
