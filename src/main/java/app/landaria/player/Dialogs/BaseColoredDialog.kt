/*
 * Gives dialogs a tint that depends on the theme. onViewCreated reads whether the theme colors the
 * buttons and finds the title view. onActivityCreated then applies a color filter, and
 * applyColorFilter sets the title to the main activity's main color. Subclasses extend
 * applyColorFilter to tint their own views.
 */
package app.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import app.landaria.player.AbsMainActivity
import app.landaria.player.R
import app.landaria.player.Utils.ColorUtils
import app.landaria.player.Utils.ResourceHelper

abstract class BaseColoredDialog : AbsThemedDialog(), AbsMainActivity.MainActivityListener {
    private var titleView: TextView? = null

    protected var isColored = false
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before onActivityCreated first calls applyColorFilter, so subclasses can check it
        // there.
        isColored = ResourceHelper.getAttrBoolean(R.attr.dialog_right_button_background_colored, context!!)
        if (hasTitle()) {
            titleView = view.findViewById(R.id.textTitle)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Outside AbsMainActivity the filter is applied once and never updated. Inside, the dialog
        // registers as a listener so later color changes reach applyColorFilter, and onDestroyView removes
        // it.
        if (activity !is AbsMainActivity) {
            applyColorFilter(createFilter(context!!))
        } else {
            getMainActivity().addColorFilterListener(this)
            applyColorFilter(AbsMainActivity.colorFilter)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (activity is AbsMainActivity)
            getMainActivity().removeColorFilterListener(this)
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        // The filter argument is not used here; the title takes its color from
        // AbsMainActivity.mainColor.
        titleView?.setTextColor(AbsMainActivity.mainColor)
    }

    companion object {

        fun createFilter(context: Context): ColorFilter? {
            // Prefers the filter already held by AbsMainActivity and otherwise builds one from the
            // theme's dialog_widget_average_color attribute.
            return if (AbsMainActivity.colorFilter != null)
                AbsMainActivity.colorFilter
            else
                ColorUtils.createColorFilter(ResourceHelper.getAttrColor(R.attr.dialog_widget_average_color, context))
        }

    }

}
