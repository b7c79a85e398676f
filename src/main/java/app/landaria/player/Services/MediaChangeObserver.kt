/*
 * Content observer that, on changes not caused by itself, runs the media change check through an
 * Rx Observable with the app's schedulers, discarding the Unit result and reporting any error to
 * ErrorReporter.
 */
package app.landaria.player.Services

import android.annotation.SuppressLint
import android.database.ContentObserver
import android.os.Handler
import app.landaria.player.Helpers.Logger
import app.landaria.player.Utils.applySchedulers
import io.reactivex.Observable

class MediaChangeObserver(handler: Handler?): ContentObserver(handler) {

    @SuppressLint("CheckResult")
    override fun onChange(selfChange: Boolean) {
        Logger.log("worker: contentObserver:onChange " + selfChange)
        if (!selfChange) {
            Observable.fromCallable(CheckMediaChangeCallable).applySchedulers().subscribe(
                    EmptyConsumer,
                    ErrorLogConsumer
            )
        }
    }
}
