package app.landaria.player.Utils

import android.view.View
import android.view.ViewGroup

object ViewUtils {
    fun setMarginTop(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = margin
            view.layoutParams = it
        }
    }
}
