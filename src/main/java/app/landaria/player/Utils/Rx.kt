package app.landaria.player.Utils

import app.landaria.player.App
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/** The main thread, as a scheduler. */
val mainThread: Scheduler = Schedulers.from(Executor { App.mainHandler().post(it) })

/** Works on the io threads, delivers on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(mainThread)
