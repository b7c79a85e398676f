/*
 * Builds a multi-choice list whose rows match the keys array by position, one preference per row.
 * A tap writes that preference, sends it through CompoundCheckboxPref and then notifies the
 * listener, which gets a different call for the master row than for the other rows.
 */
package app.landaria.player.Dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.landaria.player.App
import app.landaria.player.R
import app.landaria.player.Views.Compound.CompoundCheckboxPref

/**
 * Power saving, and what it turns off: the first box switches it, the others choose the parts
 * (each on by default). Each change is saved, sent to the playing service and told to the listener.
 */
class PowerSavingDialog : DialogFragment() {
    interface PowerSavingListener {
        fun onPowerSavingChanged(powerSaving: Boolean)
        fun onSettingChanged(whichSetting: String?, powerSaving: Boolean, isChecked: Boolean)
    }

    private var listener: PowerSavingListener? = null

    fun setPowerSavingListener(listener: PowerSavingListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val prefs = App.prefs()
        // Rows that were never saved take their default from their position: "powersaving" starts
        // off and every other key starts on, so a fresh install shows only the first box
        // unchecked.
        val checked = BooleanArray(keys.size) { prefs.getBoolean(keys[it], it != 0) }
        return AlertDialog.Builder(context).setTitle(R.string.power_saving)
                .setMultiChoiceItems(R.array.power_saving_items, checked) { _, which, isChecked ->
                    val key = keys[which]
                    prefs.edit().putBoolean(key, isChecked).apply()
                    CompoundCheckboxPref.sendSettingChanged(requireContext(), key, isChecked)
                    if (which == 0) {
                        listener?.onPowerSavingChanged(isChecked)
                    } else {
                        // The master state is read back from prefs. apply updates them in memory
                        // at once, so this read sees any change made earlier in this dialog.
                        listener?.onSettingChanged(key, prefs.getBoolean("powersaving", false), isChecked)
                    }
                }
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    companion object {
        private val keys = arrayOf("powersaving", "poweranimations", "powertranslate", "powercolors", "powereffects")
    }
}
