package app.landaria.player.Utils

import android.view.View
import android.view.ViewGroup

object ViewUtils {
    fun setPaddingTop(view: View, top: Int) {
        view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
    }

    fun setMarginTop(view: View, top: Int) {
        (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin = top
        view.requestLayout()
    }
}
