/*
 * Wraps throttleLatest so that a fast stream emits at most once per window, with its newest item.
 */
package app.landaria.player.Utils

import io.reactivex.Observable
import java.util.concurrent.TimeUnit

object RxUtils {
    /** At most one item each [time], the latest, and the last one always. */
    fun <T> throttle(observable: Observable<T>, time: Long, unit: TimeUnit): Observable<T> =
            observable.throttleLatest(time, unit, true)
}
