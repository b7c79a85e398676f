/*
 * Is the base of the player's plugins. A subclass supplies the numeric id that Plugins.getPlugin
 * matches, and a name. It may override createPrefComponent, which by default adds no settings
 * section.
 */
package app.landaria.player.plugin

import app.landaria.player.Fragments.PrefFragment

/**
 * A plugin of the player (S: the kind of its state), by its id and name; it may add a section to
 * the settings.
 */
abstract class AbsPlugin<S> {
    abstract val id: Int
    abstract val name: String

    open fun createPrefComponent(prefFragment: PrefFragment): PrefComponent? = null
}
