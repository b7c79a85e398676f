/*
 * Runnable posted after cover caches are cleared; shows the "successfully" message.
 */
package app.landaria.player.Fragments

import app.landaria.player.R
import app.landaria.player.Utils.Messages

internal object ShowCacheClearedToast : Runnable{
    override fun run() {
        Messages.show(R.string.successfully)
    }
}
