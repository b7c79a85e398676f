/*
 * Counts audio entries added to or removed from the external media store by comparing their ids
 * with a set saved in preferences. schedule runs CheckMediaChangeCallable once, ten seconds later,
 * through RxJava, replacing any pending run. It also registers a single content observer on the
 * media store, which stays until cancel removes it. checkChanges saves the current ids on every
 * call, so each result counts only the changes since the previous call, and
 * showChangesNotification posts the counts.
 */
package app.landaria.player.Helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import app.landaria.player.App
import app.landaria.player.R
import app.landaria.player.Services.CheckMediaChangeCallable
import app.landaria.player.Services.EmptyConsumer
import app.landaria.player.Services.ErrorLogConsumer
import app.landaria.player.Services.MediaChangeObserver
import app.landaria.player.Services.MediaChangeObserverFactory
import app.landaria.player.Utils.applySchedulers
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Tells of tracks added to or removed from the device's media store: compares the tracks' ids with
 * those seen last time, shortly after a change (schedule).
 */
object CheckMediaChangeWorker {
    /**
     * count adds both directions, so 3 added and 2 removed gives 5.
     */
    class Result(val added: Int, val removed: Int) {
        val count: Int get() = added + removed

        override fun toString() = "added $added, removed $removed"
    }

    private var scheduled: Disposable? = null
    private var observer: MediaChangeObserver? = null

    /** Checks shortly, and from then on at each change of the media store (MediaChangeObserver) until cancel. */
    fun schedule(context: Context) {
        // Disposing the earlier timer means a burst of calls ends in a single check, ten seconds
        // after the last call.
        scheduled?.dispose()
        scheduled = Observable.timer(10, TimeUnit.SECONDS).map { CheckMediaChangeCallable.call() }
                .applySchedulers().subscribe(EmptyConsumer, ErrorLogConsumer)
        // The observer is registered only once, however often schedule runs. The true flag lets
        // changes under the audio URI reach it too.
        if (observer == null) {
            observer = MediaChangeObserverFactory()
            context.contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer!!)
        }
    }

    fun cancel(context: Context) {
        scheduled?.dispose()
        scheduled = null
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }

    fun checkChanges(context: Context): Result {
        val ids = HashSet<String>()
        context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID), null, null, null)?.use { while (it.moveToNext()) ids.add(it.getString(0)) }
        // On the first run there is no saved set, so previous falls back to the current ids,
        // giving 0 added and 0 removed.
        val previous = App.prefs().getStringSet("media_store_ids", null) ?: ids
        App.prefs().edit().putStringSet("media_store_ids", ids).apply()
        // Set differences: a saved {1,2,3} and a current {2,3,4} give 1 added and 1 removed.
        return Result((ids - previous).size, (previous - ids).size)
    }

    fun showChangesNotification(added: Int, count: Int, removed: Int, context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android O on. Creating one again with the same id
            // still leaves a single channel.
            manager.createNotificationChannel(NotificationChannel("channel.tracks", context.getString(R.string.new_tracks),
                    NotificationManager.IMPORTANCE_LOW))
        }
        // The id is fixed, so a new notice replaces the previous one instead of adding another.
        manager.notify(796, NotificationCompat.Builder(context, "channel.tracks")
                .setSmallIcon(R.drawable.status_icon_play)
                .setContentTitle(context.getString(R.string.new_tracks))
                .setContentText(context.getString(R.string.tracks_changed, added, removed))
                .build())
    }
}
