/*
 * Builds a fresh MediaChangeObserver with a null handler on each call.
 */
package app.landaria.player.Services

internal val MediaChangeObserverFactory: () -> MediaChangeObserver = { MediaChangeObserver(null) }
