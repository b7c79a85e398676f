/*
 * Fills the arguments for the base AlertDialog's dialog_alert layout, and wraps the caller's
 * action so that a ticked no-ask box first stores true under the request key.
 */
package app.landaria.player.Dialogs

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import app.landaria.player.App
import app.landaria.player.Fragments.withArguments
import app.landaria.player.R

/**
 * Asks whether to go on with an action. With its box shown, "don't ask again" keeps the answer
 * under the request key, which the callers read before they ask.
 */
class SureDialog : AlertDialog() {
    companion object {
        fun newInstance(requestKey: String, text: String, rightButtonTextId: Int): SureDialog = SureDialog().withArguments {
            putInt("layoutId", R.layout.dialog_alert)
            putString("subtitleText", text)
            putBoolean("showLeftButton", true)
            if (rightButtonTextId != 0) putInt("rightButtonResId", rightButtonTextId)
            putString("requestKey", requestKey)
        }
    }

    fun getRequestKey(): String? = arguments?.getString("requestKey")

    fun setShowCheckbox(show: Boolean) {
        // Writes into the existing arguments, so newInstance must come first, and it must run
        // before the view is made, since onViewCreated reads the flag there.
        arguments!!.putBoolean("showCheckbox", show)
    }

    fun setOnSure(listener: () -> Unit) {
        sureListener = {
            if (view?.findViewById<CheckBox>(R.id.checkNoAsk)?.isChecked == true) {
                App.prefs().edit().putBoolean(getRequestKey(), true).apply()
            }
            listener()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An unset flag reads as false, which hides the box.
        view.findViewById<View>(R.id.checkNoAsk).visibility =
                if (arguments!!.getBoolean("showCheckbox")) View.VISIBLE else View.GONE
    }
}
