/*
 * Shows toasts from any thread, taking either text or a string resource.
 */
package app.landaria.player.Utils

import android.widget.Toast
import androidx.annotation.StringRes
import app.landaria.player.App

/**
 * Toasts, posted to the main thread.
 */
object Messages {
    fun show(text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        // Posting to the main handler lets background code call show; the toast appears when the
        // main thread runs the message.
        App.mainHandler().post { Toast.makeText(App.instance, text, duration).show() }
    }

    fun show(@StringRes res: Int, duration: Int = Toast.LENGTH_SHORT) {
        show(App.instance.getString(res), duration)
    }
}
