/*
 * Factory lambda that returns the one shared DisposeRunnable object on each call.
 */
package app.landaria.player.Services

internal val DisposeRunnableFactory: () -> Runnable = { DisposeRunnable }
