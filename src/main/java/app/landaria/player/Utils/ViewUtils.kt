package app.landaria.player.Utils

import android.view.View
import android.view.ViewGroup

object ViewUtils {
    fun setPaddingTop(view: View, top: Int) {
        view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
    }

    fun setMarginTop(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = margin
            view.layoutParams = it
        }
    }
}
