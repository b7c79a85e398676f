/*
 * Base of the main screens. On creation it reads the power-saving and colour settings, and it
 * keeps the theme's colour in companion state that every activity shares. setIntColor resolves
 * mainColor from the cover colour or the saved choice and rebuilds colorFilter; subclasses such as
 * PrefActivity then pass colorFilter to the registered MainActivityListeners. It also places list
 * ads and pads views under translucent system bars through window insets. It asks the server for a
 * newer build and drops that request when the activity is destroyed.
 */
package app.landaria.player

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import app.landaria.player.Activities.BaseActivity
import app.landaria.player.Activities.ErrorLogger
import app.landaria.player.Activities.UpdateAvailableChecker
import app.landaria.player.Activities.UpdateCheckMapper
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Helpers.ad.BannerClickHandler
import app.landaria.player.Utils.AppVersionUtils
import app.landaria.player.Utils.ColorUtils
import app.landaria.player.Utils.Messages
import app.landaria.player.Utils.ResourceHelper
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Base of the main screen: the elements' colour and who is told of it, power saving, the window.
 */
abstract class AbsMainActivity : BaseActivity() {
    /** Told of the theme's colour filter when it changes. */
    interface MainActivityListener {
        fun applyColorFilter(filter: ColorFilter?)
    }

    /**
     * Listeners are kept in the order added. A listener added twice is kept twice and so is told
     * twice, and remove drops only one copy.
     */
    protected val colorFilterListeners = ArrayList<MainActivityListener>()

    fun addColorFilterListener(listener: MainActivityListener) {
        colorFilterListeners.add(listener)
    }

    fun removeColorFilterListener(listener: MainActivityListener) {
        colorFilterListeners.remove(listener)
    }

    /**
     * Made on the first call of bannerClickHandler(), then reused for the rest of this activity's
     * life.
     */
    private val bannerClickHandler by lazy { BannerClickHandler(this) }

    fun bannerClickHandler() = bannerClickHandler

    /** The container of the list's ad, below the sections. */
    fun getListAdContainer(): ViewGroup = findViewById(R.id.listAdContainer)

    /**
     * Appends the view to the list's ad container at full width and at the given height in pixels.
     */
    fun addAdView(view: View, height: Int) =
        getListAdContainer().addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))

    fun isFinishingOrDestroyed() = isFinishing || isDestroyed

    protected var powerSavingEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read first, because the colour choice on the next line depends on it.
        powerSavingEnabled = App.prefs().getBoolean("powersaving", false)
        // Cover colours are used only with "averagecolor" on and either power saving off or
        // "powercolors" off. For example, averagecolor true, powersaving true and powercolors true
        // give false, so the picked colour is used.
        setColorsByMainColor(App.prefs().getBoolean("averagecolor", true) && (!powerSavingEnabled || !App.prefs().getBoolean("powercolors", true)))
        // Without a saved "intColor", mainColor and colorFilter are left as they were, which on a
        // fresh process means the companion's starting values.
        if (App.prefs().contains("intColor")) setIntColor(false, this)
    }

    /**
     * Changes only the flag; the colour choice made in onCreate is not redone.
     */
    fun setPowerSaving(powerSaving: Boolean) {
        powerSavingEnabled = powerSaving
    }

    /** The window's animations, off when not enabled. */
    fun setAnimationsEnabled(enabled: Boolean) = window.setWindowAnimations(if (enabled) 0 else android.R.style.Animation)

    fun isStatusBarTranslucent() = window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0

    /**
     * Reads the platform's own status_bar_height dimension, looked up by name, in pixels.
     */
    fun getStatusBarHeight(): Int = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))

    /** This activity when its window is drawn under the navigation bar, whose insets views then take as padding. */
    fun getInsetsHelper(): AbsMainActivity? = takeIf { window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION != 0 }

    /**
     * Replaces any insets listener the view already had; sides not asked for keep their current
     * padding.
     */
    fun applyInsets(view: View, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(if (left) insets.systemWindowInsetLeft else v.paddingLeft, if (top) insets.systemWindowInsetTop else v.paddingTop,
                    if (right) insets.systemWindowInsetRight else v.paddingRight, if (bottom) insets.systemWindowInsetBottom else v.paddingBottom)
            // The insets are returned unconsumed, so the view's children still receive them.
            insets
        }
    }

    /**
     * Asks the server whether a newer build of the player ("player" among its builds) is out and
     * tells so; when forced, tells that it is up to date too.
     */
    fun checkForUpdates(force: Boolean) {
        // The build list is mapped to a Boolean: whether a "player" build newer than this
        // package's version code exists. The answer is handled on the main thread, the
        // subscription ends at ON_DESTROY, and errors go to ErrorLogger.
        LandariaApi.getApkUrls()
                .map(UpdateCheckMapper(UpdateAvailableChecker(AppVersionUtils.getVersionCode(packageName, this), "player")))
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ if (it) Messages.show(R.string.update_available) else if (force) Messages.show(R.string.no_update) }, ErrorLogger)
    }

    companion object {
        /** Keys of a theme's activation in the secure preferences: the theme's id with these. */
        const val activationStatusSuffix = "_activation_status"
        const val activationCodeSuffix = "_activation_code"
        const val activationBindSuffix = "_activation_bind"

        /** The theme's main colour, and the filter that tints controls with it (none: their own colours). */
        var mainColor: Int = 0xff3f51b5.toInt()
        /**
         * Starts null; setIntColor replaces it.
         */
        var colorFilter: ColorFilter? = null

        /** The key of the time the library was last updated; 0 has it updated anew. */
        fun libraryUpdateTimeKey() = "library_update_time"

        /** Whether the elements take the playing cover's colour rather than mainColor. */
        var colorsByMainColor = true
            private set

        /**
         * Only sets the flag; mainColor changes on the next setIntColor.
         */
        fun setColorsByMainColor(byCover: Boolean) {
            colorsByMainColor = byCover
        }

        /** The playing track's cover colour, as the service works it out (PaletteUtils); null with no cover. */
        var coverColor: Int? = null

        /**
         * Takes the cover's colour while colorsByMainColor is on and the playing track has a cover,
         * else the picked colour ("intColor", else the theme's first), as the elements' colour.
         */
        fun setIntColor(animate: Boolean, activity: AbsMainActivity) {
            // The cover colour is used only while colorsByMainColor is on and a cover colour is
            // known. Otherwise the saved "intColor" is used, else the first entry of the theme's
            // default_colors, which must exist because the !! throws otherwise.
            mainColor = coverColor?.takeIf { colorsByMainColor }
                    ?: App.prefs().getInt("intColor", ResourceHelper.getIntArrayAttr(R.attr.default_colors, activity)!![0])
            // Rebuilt from mainColor on every call, so after this call colorFilter always matches
            // mainColor.
            colorFilter = ColorUtils.createColorFilter(mainColor)
        }
    }
}
