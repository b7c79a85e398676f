/*
 * Runnable that shows its fixed message string through Messages when run.
 */
package app.landaria.player.Services

import app.landaria.player.Utils.Messages

class PathActionRunnable(private val message: String) : Runnable {
    override fun run() {
        Messages.show(message)
    }
}
