/*
 * Wraps an RxJava observable with a flag telling whether its value is ready at once (of, through
 * just) or arrives later (create); subscribing passes straight through to the wrapped observable.
 */
package app.landaria.player.Datas

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer

/**
 * An observable that tells whether its value is known at once or comes later ([isAsync]).
 */
class AudioListObservable<T>(val observable: Observable<T>, val isAsync: Boolean) : ObservableSource<T> {

    fun justObservable(): Observable<T> = observable

    override fun subscribe(observer: Observer<in T>) = observable.subscribe(observer)

    companion object {
        fun <T> of(value: T) = AudioListObservable(Observable.just(value), false)

        fun <T> create(observable: Observable<T>) = AudioListObservable(observable, true)
    }
}
