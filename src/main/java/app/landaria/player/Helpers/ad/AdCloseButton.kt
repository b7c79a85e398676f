/*
 * Builds a plain ✕ text view whose click opens BuyActivity, and reports the smart-banner size with
 * its pixel height on the given screen.
 */
package app.landaria.player.Helpers.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.landaria.player.Activities.BuyActivity
import com.google.android.gms.ads.AdSize

/**
 * The close button on a banner, which offers the premium purchase that removes the ads, and the
 * banner size it sits on.
 */
object AdCloseButton {
    fun from(activity: Activity) = this

    fun bannerSize(context: Context): AdSize = AdSize.SMART_BANNER

    /** The banner's height in pixels. */
    fun getBannerSize(context: Context) = bannerSize(context).getHeightInPixels(context)

    fun create(activity: Activity): View = TextView(activity).apply {
        text = "✕"
        // The padding is in raw pixels, not dp.
        setPadding(16, 4, 16, 4)
        // Each click starts a new BuyActivity from the activity passed in.
        setOnClickListener { activity.startActivity(Intent(activity, BuyActivity::class.java)) }
    }
}
