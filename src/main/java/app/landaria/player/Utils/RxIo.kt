/*
 * Thread-switching extensions: subscribe on a chosen scheduler, the io threads by default, and
 * observe on Android's main thread. Observable and Completable get the same pairing.
 */
package app.landaria.player.Utils

import app.landaria.player.Services.ErrorLogger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Works on [scheduler] (the io threads), delivers on the main thread. */
fun <T> Observable<T>.io(scheduler: Scheduler = Schedulers.io()): Observable<T> =
        subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())

/**
 * The work runs on scheduler, and onComplete or onError arrives on the main thread.
 */
fun Completable.io(scheduler: Scheduler = Schedulers.io()): Completable =
        subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())

/** Subscribes for the side effect alone; an error is only logged. */
fun <T> Observable<T>.subscribeSilently(): Disposable = subscribe({}, ErrorLogger::accept)
