package app.landaria.player

import android.graphics.ColorFilter
import android.view.View
import android.view.ViewGroup
import app.landaria.player.Activities.BaseActivity
import app.landaria.player.Helpers.ad.BannerClickHandler

/**
 * Base of the main screen.
 */
abstract class AbsMainActivity : BaseActivity() {
    /** Told of the theme's colour filter when it changes. */
    interface MainActivityListener {
        fun applyColorFilter(filter: ColorFilter?)
    }

    private val colorFilterListeners = ArrayList<MainActivityListener>()

    fun addColorFilterListener(listener: MainActivityListener) {
        colorFilterListeners.add(listener)
    }

    fun removeColorFilterListener(listener: MainActivityListener) {
        colorFilterListeners.remove(listener)
    }

    private val bannerClickHandler by lazy { BannerClickHandler(this) }

    fun bannerClickHandler() = bannerClickHandler

    /** The container of the list's ad, below the sections. */
    fun getListAdContainer(): ViewGroup = findViewById(R.id.listAdContainer)

    fun addAdView(view: View, height: Int) =
        getListAdContainer().addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))

    fun isFinishingOrDestroyed() = isFinishing || isDestroyed

    companion object {
        /** Keys of a theme's activation in the secure preferences: the theme's id with these. */
        const val activationStatusSuffix = "_activation_status"
        const val activationCodeSuffix = "_activation_code"
        const val activationBindSuffix = "_activation_bind"

        /** The theme's main colour, and the filter that tints controls with it (none: their own colours). */
        var mainColor: Int = 0xff3f51b5.toInt()
        var colorFilter: ColorFilter? = null
    }
}
