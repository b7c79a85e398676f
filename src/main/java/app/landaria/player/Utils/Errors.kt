/*
 * Builds the error callback for stream subscriptions, which reports the error first and then shows
 * a toast.
 */
package app.landaria.player.Utils

import app.landaria.player.App
import app.landaria.player.R

/**
 * The default handler of errors in streams: reports the error and shows the error toast.
 */
object Errors {
    /**
     * A throwable without a message shows the generic unknown-error text.
     */
    fun handler(): (Throwable) -> Unit = { t ->
        ErrorReporter.report(t)
        Messages.show(t.message ?: App.instance.getString(R.string.error_unknown))
    }
}
