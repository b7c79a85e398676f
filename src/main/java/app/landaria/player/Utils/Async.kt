package app.landaria.player.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

object Async {
    /** Runs [task] on the io scheduler and answers on the main thread. */
    fun <T> io(task: Callable<T>): Observable<T> =
            Observable.fromCallable(task).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
