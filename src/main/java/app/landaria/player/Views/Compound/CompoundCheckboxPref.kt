/*
 * Adds a check box to a settings row. The box reads its state from the preferences when the row is
 * built. Every click, on the row or on the box, goes through onClick: it saves the new value,
 * sends it to PlayingService with a SettingsChanged intent and then calls the optional listener.
 * setChecked changes only the box, without saving or notifying anyone.
 */
package app.landaria.player.Views.Compound

import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import app.landaria.player.App
import app.landaria.player.Services.PlayingService

/**
 * A row with a check box for the boolean preference under its key (prefDefault 1 for a default
 * of true). A click on the row or the box toggles it, saves it and tells the playing service.
 */
class CompoundCheckboxPref(context: Context, attrs: AttributeSet?) : CompoundItemPref(context, attrs), View.OnClickListener {
    private val checkBox = CheckBox(context)
    /**
     * Called last in onClick, after the value has been saved and sent.
     */
    private var onClickCompoundPref: ((key: String, checked: Boolean) -> Unit)? = null

    init {
        // Runs after CompoundItemPref's init, so key and defaultValue are already read;
        // prefDefault 0 means false and any other value means true.
        checkBox.isChecked = App.prefs().getBoolean(key, defaultValue != 0)
        checkBox.setOnClickListener(this)
        // Added after the text column, so the box is a child at index 1 or later, which setEnabled
        // also switches.
        addView(checkBox)
        // The whole row listens, so a tap anywhere on it toggles the box.
        setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // the box has toggled itself already
        if (v !== checkBox) checkBox.toggle()
        val checked = checkBox.isChecked
        // apply writes the preference in the background; the service is told in the next step
        // without waiting for the write.
        App.prefs().edit().putBoolean(key, checked).apply()
        sendSettingChanged(context, key, checked)
        onClickCompoundPref?.invoke(key, checked)
    }

    fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
    }

    fun setOnClickCompoundPref(listener: (key: String, checked: Boolean) -> Unit) {
        onClickCompoundPref = listener
    }

    fun applyColorFilter(filter: ColorFilter?) {
        checkBox.buttonDrawable?.colorFilter = filter
    }

    companion object {
        fun sendSettingChanged(context: Context, key: String, value: Boolean) {
            // The key and the new value travel as the extras Landaria.Key and
            // Landaria.SettingsValue.
            context.startService(Intent(context, PlayingService::class.java)
                    .setAction("app.landaria.player.action.SettingsChanged")
                    .putExtra("Landaria.Key", key).putExtra("Landaria.SettingsValue", value))
        }
    }
}
