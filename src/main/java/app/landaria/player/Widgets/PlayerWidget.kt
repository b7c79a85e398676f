/*
 * Draws the home-screen player widget with the same RemoteViews builder the player uses. A fresh
 * update draws a placeholder and broadcasts update_widget, which asks for the real state. The
 * views builder fills title, artist, cover and play icon from its arguments, and wires previous,
 * play and next to PlayingService through service PendingIntents. The cover opens MainActivity.
 */
package app.landaria.player.Widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.MainActivity
import app.landaria.player.R
import app.landaria.player.Services.PlayingService

/**
 * The home-screen player widget: the current track, its cover and the previous, play/pause and next
 * buttons. The playing service draws it through WidgetUpdater; a new widget asks it to (update_widget).
 */
class PlayerWidget : AbstractWidget() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // The placeholder has no track, shows play rather than pause, and uses the default
        // background, so the widget is never blank while waiting for the service.
        manager.updateAppWidget(ids, views(context, null, false, null, DEFAULT_BACKGROUND))
        // Asks for the current track and state, which will replace the placeholder.
        context.sendBroadcast(Intent("app.landaria.player.action.update_widget"))
    }

    companion object {
        const val NAME = "PlayerWidget"
        /**
         * This is the ARGB colour passed to setBackgroundColor when no other background is given.
         */
        const val DEFAULT_BACKGROUND = -0x34000000

        fun views(context: Context, audio: AbsAudio?, playing: Boolean, cover: Bitmap?, background: Int): RemoteViews {
            // The notification layout is reused here, so its ids are shared with the notification.
            val views = RemoteViews(context.packageName, R.layout.notif)
            val service = ComponentName(context, PlayingService::class.java)
            views.setInt(R.id.notif, "setBackgroundColor", background)
            // With no track, the app title shows and the artist line is set to null.
            views.setTextViewText(R.id.notifTitle, audio?.title ?: context.getString(R.string.app_title))
            views.setTextViewText(R.id.notifArtist, audio?.subtitle())
            // Without a cover bitmap, the bundled fallback drawable is shown.
            if (cover != null) views.setImageViewBitmap(R.id.notifAlbum, cover)
            else views.setImageViewResource(R.id.notifAlbum, R.drawable.fallback_cover_widget)
            // The button shows pause while playing and play otherwise; the same play action is
            // sent either way.
            views.setImageViewResource(R.id.notifPlay, if (playing) R.drawable.dr_widget_pause else R.drawable.dr_widget_play)
            views.setOnClickPendingIntent(R.id.notifPrevious, pendingIntent(context, "app.landaria.player.action.previous", service))
            views.setOnClickPendingIntent(R.id.notifPlay, pendingIntent(context, "app.landaria.player.action.play", service))
            views.setOnClickPendingIntent(R.id.notifNext, pendingIntent(context, "app.landaria.player.action.next", service))
            views.setOnClickPendingIntent(R.id.notifAlbum, PendingIntent.getActivity(context, 968,
                    Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            // The layout's close button stays hidden in the widget.
            views.setViewVisibility(R.id.notifClose, View.GONE)
            return views
        }
    }
}
