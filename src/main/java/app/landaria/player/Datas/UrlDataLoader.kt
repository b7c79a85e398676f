/*
 * Wraps the observable that finds a track's address; nothing runs until subscribe is called, which
 * returns the disposable.
 */
package app.landaria.player.Datas

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Finds where a track plays from, once subscribed.
 */
class UrlDataLoader<T>(val source: Observable<T>) {
    fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
            source.subscribe(onNext, onError)
}
