package app.landaria.player.Dialogs

import java.util.Timer

/**
 * The sleep timer: its running timer, cancelled when the player goes to sleep.
 */
class SleepDialog {
    companion object {
        var timer: Timer? = null
    }
}
