package app.landaria.player

import android.view.View
import android.view.ViewGroup
import app.landaria.player.Activities.BaseActivity
import app.landaria.player.Helpers.ad.BannerClickHandler

/**
 * Base of the main screen.
 */
abstract class AbsMainActivity : BaseActivity() {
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
    }
}
