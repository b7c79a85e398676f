/*
 * Builds an alert dialog with one or two buttons from fragment arguments. The factory methods pack
 * the layout, subtitle, button text and title flag into a bundle. onCreate reads the layout id so
 * the base class can inflate it, and onViewCreated applies the other keys to the views. A button
 * click runs its listener and then dismisses the dialog, and applyColorFilter tints the button
 * backgrounds when the theme marks them as colored.
 */
package app.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import app.landaria.player.Fragments.withArguments
import app.landaria.player.R
import app.landaria.player.Utils.ResourceHelper
import app.landaria.player.Utils.ViewUtils

open class AlertDialog : BaseColoredDialog(), View.OnClickListener {
    companion object {
        /** If [rightButtonTextId] == `0`, the button keeps the text from the layout */
        fun newInstance(subtitleResId: Int, showLeftButton: Boolean, rightButtonTextId: Int = 0,
                showTitle: Boolean = true): AlertDialog {
            val dialog = AlertDialog()
            // Always uses the stock alert layout and always writes showLeftButton, so
            // onViewCreated looks up the left button and shows or hides it.
            dialog.withArguments {
                putInt("subtitle", subtitleResId)
                putBoolean("showLeftButton", showLeftButton)
                this.putInt("layoutId", R.layout.dialog_alert)
                if (rightButtonTextId != 0) {
                    putInt("rightButtonResId", rightButtonTextId)
                }
                putBoolean("showTitle", showTitle)
            }
            return dialog
        }

        /**
         * Uses a layout chosen by the caller. With no subtitle or showLeftButton keys,
         * onViewCreated leaves the subtitle text alone and never looks up the left button, so
         * buttonNo stays null.
         */
        fun newInstance(layoutId: Int, rightButtonResId: Int): AlertDialog {
            val dialog = AlertDialog()
            dialog.withArguments {
                this.putInt("layoutId", layoutId)
                this.putInt("rightButtonResId", rightButtonResId)
                this.putBoolean("showTitle", true)
            }
            return dialog
        }
    }

    private lateinit var buttonSure: Button
    private var buttonNo: View? = null
    private var layoutId: Int = 0
    var sureListener: ((clickType: Int) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    /**
     * Returns 0 until onCreate copies "layoutId" from the arguments.
     */
    override fun getLayoutId() = layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be set, which both factory methods do; a dialog created without them
        // crashes here.
        val bundle = arguments!!
        setLayoutId(bundle.getInt("layoutId"))
    }

    /**
     * Open so subclasses can intercept or replace the layout id read from the arguments.
     */
    protected open fun setLayoutId(layoutId: Int) {
        this.layoutId = layoutId
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.buttonNo -> cancelListener?.invoke()
            R.id.buttonSure -> sureListener?.invoke(0)
        }

        // Runs after each click this listener receives, so the dialog closes even when no listener
        // is set.
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = arguments!!

        val subTitle = view.findViewById<TextView>(R.id.textSubTitle)

        when {
            // A resource id under subtitle takes precedence over a plain string under
            // subtitleText; with neither key the layout text stays.
            bundle.containsKey("subtitle") -> subTitle.setText(bundle.getInt("subtitle"))
            bundle.containsKey("subtitleText") -> subTitle.text = bundle.getString("subtitleText")
        }

        if (bundle.containsKey("showLeftButton")) {
            val show = bundle.getBoolean("showLeftButton")
            buttonNo = view.findViewById(R.id.buttonNo)
            // INVISIBLE, not GONE, keeps the hidden button's space in the layout.
            buttonNo!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
            buttonNo!!.setOnClickListener(this)
        }
        buttonSure = view.findViewById(R.id.buttonSure)
        if (bundle.containsKey("rightButtonResId")) {
            buttonSure.setText(bundle.getInt("rightButtonResId"))
        }
        if (!bundle.getBoolean("showTitle", true)) {
            view.findViewById<View>(R.id.textTitle).visibility = View.GONE
            // With the title gone, the subtitle gets an 18 dp top margin, converted to pixels.
            ViewUtils.setMarginTop(subTitle, ResourceHelper.dpToPx(18))
        }
        buttonSure.setOnClickListener(this)
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        // buttonSure is set in onViewCreated, which runs before the base class first calls this
        // from onActivityCreated.
        if (isColored) {
            val drawable = buttonSure.background
            drawable.colorFilter = filter
            buttonNo?.background?.colorFilter = filter
        }
    }

}
