/*
 * Manages one plugin's section of the settings. createView inflates getLayoutRes, keeps the
 * CompoundMainPref and then calls bindView. applyColorFilter reaches that view only between
 * createView and onDetach; outside that window it does nothing.
 */
package app.landaria.player.plugin

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Views.Compound.CompoundMainPref

/**
 * A plugin's section of the settings screen: its layout (a CompoundMainPref), bound to the plugin.
 */
abstract class PrefComponent(val prefFragment: PrefFragment, val plugin: AbsPlugin<*>) {
    /**
     * Null before createView and after onDetach.
     */
    private var view: CompoundMainPref? = null

    abstract fun getLayoutRes(): Int

    abstract fun bindView(compoundMainPref: CompoundMainPref, savedInstanceState: Bundle?)

    fun createView(parent: ViewGroup, savedInstanceState: Bundle?): View {
        // The layout's root must be a CompoundMainPref, or this cast throws.
        val view = LayoutInflater.from(parent.context).inflate(getLayoutRes(), parent, false) as CompoundMainPref
        // The view is stored before bindView, so a colour filter applied during binding already
        // reaches it.
        this.view = view
        bindView(view, savedInstanceState)
        return view
    }

    fun pluginName(): String = plugin.name

    fun applyColorFilter(filter: ColorFilter?) {
        view?.setColorFilter(filter)
    }

    /** The settings' view is gone. */
    open fun onDetach() {
        view = null
    }
}
