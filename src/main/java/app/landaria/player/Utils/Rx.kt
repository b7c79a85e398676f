/*
 * Scheduler shorthands built on RxIo's io extensions, plus a Completable subscription that only
 * logs errors.
 */
package app.landaria.player.Utils

import app.landaria.player.Services.ErrorLogger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Works on the io threads, delivers on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> = io()

/**
 * Only moves the work to the io threads; completion arrives on whichever thread finishes it.
 */
fun Completable.applyIoScheduler(): Completable = subscribeOn(Schedulers.io())

/** Works on [scheduler], completes on the main thread. */
fun Completable.applyCompletableSchedulers(scheduler: Scheduler): Completable = io(scheduler)

/**
 * Success is ignored, and an error goes to ErrorLogger.accept, so it never reaches RxJava's
 * missing-handler error.
 */
fun Completable.subscribeAndLogErrors(): Disposable = subscribe({}, ErrorLogger::accept)
