/*
 * Small view adjustments: padding, top margin and the list layout animation chosen in the
 * settings.
 */
package app.landaria.player.Utils

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ListView
import app.landaria.player.App

object ViewUtils {
    fun setPaddingTop(view: View, top: Int) {
        // The other three paddings keep their current values.
        view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
    }

    /**
     * Only views whose layout params carry margins change; other views are left as they are.
     */
    fun setMarginTop(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = margin
            // Setting the params again makes the view request a new layout, which applies the
            // margin.
            view.layoutParams = it
        }
    }

    /**
     * Gives [list] the animation chosen in the settings (animatelist: none, fade, slide), which it
     * runs when it next lays out its rows; none while power saving's "No animations" is on.
     */
    fun animateList(list: ListView) {
        val prefs = App.prefs()
        // Position 1 picks the fade-in animation and 2 the slide from the left; 0 means none.
        val animation = intArrayOf(0, android.R.anim.fade_in, android.R.anim.slide_in_left)[prefs.getInt("animatelist_pos", 0)]
        // && binds tighter than ||, so the animation is removed when none is chosen, or when power
        // saving and its no-animations option are both on.
        list.layoutAnimation = if (animation == 0 || prefs.getBoolean("powersaving", false) && prefs.getBoolean("poweranimations", true)) null
        else LayoutAnimationController(AnimationUtils.loadAnimation(list.context, animation))
    }
}
