/*
 * Builds a fixed AlertDialog with the licences text and an OK button that only closes it; it takes
 * no arguments, so newInstance is a plain constructor call.
 */
package app.landaria.player.Dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.landaria.player.R

/**
 * The licences of the libraries that the app uses.
 */
class LicenseDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(context).setTitle(R.string.licenses).setMessage(R.string.licenses_text)
                    .setPositiveButton(android.R.string.ok, null).create()

    companion object {
        fun newInstance() = LicenseDialog()
    }
}
