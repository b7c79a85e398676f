/*
 * Holds the app's background execution helpers: a single-thread executor whose queue callers can
 * reach, and io wrappers that run work on RxJava's io scheduler and deliver results on the main
 * thread through applySchedulers.
 */
package app.landaria.player.Utils

import io.reactivex.Observable
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Background work: one thread for the player's loads (its queue can be cleared), and io tasks
 * whose results come back on the main thread.
 */
object Async {
    /**
     * One thread and an unbounded queue, so loads run one after another in the order they are
     * submitted.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())

    fun executor(): ThreadPoolExecutor = executor

    fun <T> io(callable: Callable<T>): Observable<T> = Observable.fromCallable(callable).applySchedulers()

    fun <T> io(observable: Observable<T>): Observable<T> = observable.applySchedulers()
}
