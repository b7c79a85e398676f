package app.landaria.player.Utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import app.landaria.player.App

/**
 * Toasts, shown on the main thread.
 */
object Messages {
    fun show(text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(App.instance, text, duration).show() }
    }

    fun show(@StringRes res: Int, duration: Int = Toast.LENGTH_SHORT) = show(App.instance.getText(res), duration)
}
