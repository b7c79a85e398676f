/*
 * Shows a settings row for an integer preference. A tap opens a PrefSeekDialog seeded with the
 * saved value and the maximum. The dialog reports back through onSeekChanged, which saves the
 * value, refreshes the subtitle and notifies the optional listener.
 */
package app.landaria.player.Views.Compound

import android.view.View
import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import app.landaria.player.App
import app.landaria.player.Dialogs.PrefSeekDialog

/**
 * A row for the number under its key, from 0 to prefMax (default prefDefault), chosen in a
 * PrefSeekDialog and shown as its subtitle.
 */
class CompoundSeekPref(context: Context, attrs: AttributeSet?) : CompoundItemPref(context, attrs), View.OnClickListener {
    private var listener: PrefSeekDialog.PrefSeekListener? = null

    init {
        setSubTitle(App.prefs().getInt(key, defaultValue).toString())
        setOnClickListener(this)
    }

    fun setListener(listener: PrefSeekDialog.PrefSeekListener) {
        this.listener = listener
    }

    override fun onClick(v: View) {
        val dialog = PrefSeekDialog.newInstance(key, textTitle.text.toString(), App.prefs().getInt(key, defaultValue), max)
        // Gives the dialog this row, so the chosen value comes back through onSeekChanged.
        dialog.seekPref = this
        // The row must sit in a FragmentActivity, because the dialog is shown through its
        // supportFragmentManager.
        dialog.show((context as FragmentActivity).supportFragmentManager, "PrefSeekDialog")
    }

    /** Saves the chosen value and tells the listener. */
    fun onSeekChanged(progress: Int) {
        App.prefs().edit().putInt(key, progress).apply()
        setSubTitle(progress.toString())
        // With no listener set, the value is still saved and shown.
        listener?.onSeekChanged(progress, key, this)
    }
}
