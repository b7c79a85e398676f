/*
 * Inflates a subclass's layout into a dialog window without a title, and sizes that window once
 * the dialog starts.
 */
package app.landaria.player.Dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import app.landaria.player.AbsMainActivity

/**
 * A dialog whose content is the layout of getLayoutId, as wide as getDialogWidth.
 */
abstract class AbsThemedDialog : DialogFragment() {
    abstract fun getLayoutId(): Int

    open fun getDialogWidth(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    open fun hasTitle(): Boolean = true

    fun getMainActivity(): AbsMainActivity = activity as AbsMainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The window feature must be requested before the content view is added, and that happens
        // only after onCreateView returns the inflated layout.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onStart() {
        super.onStart()
        // Sized in onStart, after super has shown the dialog, so getDialogWidth applies to the
        // shown window; the height always wraps the content.
        dialog?.window?.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
