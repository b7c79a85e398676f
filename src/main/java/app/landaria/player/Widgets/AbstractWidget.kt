/*
 * Provides static helpers for the widgets and the player notification. They build service
 * PendingIntents per action and shrink covers to at most MAX_COVER_SIZE pixels on their longer
 * side.
 */
package app.landaria.player.Widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

/**
 * Base of the home-screen widgets, with the helpers that the player's notification shares.
 */
abstract class AbstractWidget : AppWidgetProvider() {
    companion object {
        private const val MAX_COVER_SIZE = 400

        /** Starts `component` (the playing service) with `action`. */
        fun pendingIntent(context: Context, action: String, component: ComponentName): PendingIntent =
                PendingIntent.getService(context, action.hashCode(), Intent(action).setComponent(component),
                        PendingIntent.FLAG_IMMUTABLE)

        /** A cover small enough to pass to another process, or null for none. */
        fun prepareBitmap(bitmap: Bitmap?): Bitmap? {
            if (bitmap == null || bitmap.isRecycled) return null
            // The scale is taken from the longer side, which keeps the aspect ratio: 800x600 gives
            // 0.5 and a 400x300 copy.
            val scale = MAX_COVER_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height)
            // A cover already within the limit, such as 300x200 with scale 1.33, is returned as
            // the same object without copying.
            return if (scale >= 1) bitmap
            else Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        }
    }
}
