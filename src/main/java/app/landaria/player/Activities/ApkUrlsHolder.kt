/*
 * Caches the APK URL data fetched from LandariaApi and uses it to tell whether a store entry's
 * theme has a newer version. getApkUrlTask returns the cached string if there is one, otherwise
 * the pending request, otherwise a new request that saves its result and clears the pending
 * reference when it ends. needUpdate answers at once when it can and otherwise wraps that request.
 * checkNeedUpdate turns either kind of answer into a Boolean for an activity.
 */
package app.landaria.player.Activities

import androidx.lifecycle.Lifecycle

import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.models.PriceFormatter
import app.landaria.player.Apis.models.StoreEntryData
import app.landaria.player.Datas.AudioListObservable

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class ApkUrlsHolder {
    /**
     * Non-null only from building a request until doFinally runs when a subscription to it ends.
     */
    private var apkUrlObservable: Observable<String>? = null

    /**
     * Once set, later update checks use this string and make no network request.
     */
    var apkUrls: String? = null

    fun getApkUrlTask(): Observable<String> {
        val apkUrls = this.apkUrls
        if (apkUrls != null) {
            return Observable.just(apkUrls)
        }
        val apkUrlObservable = this.apkUrlObservable
        return if (apkUrlObservable != null) {
            apkUrlObservable
        } else {
            // Cache the loaded URLs and forget the pending request once it has finished
            LandariaApi.getApkUrls()
                    .doOnNext(Consumer<String> { this.apkUrls = it })
                    .doFinally(Action { this.apkUrlObservable = null })
                    .also { this.apkUrlObservable = it }
        }
    }

    /**
     * Only the first package name is checked. An empty list, a version code of 0 or an unsupported
     * version all give a synchronous false, so no request is made.
     */
    fun needUpdate(packageNames: List<String>, themeId: String): AudioListObservable<Boolean> {
        if (packageNames.isEmpty()) {
            return AudioListObservable.of(false)
        }

        val versionCode = PriceFormatter.versionCodeOf(packageNames[0])
        if (versionCode == 0) {
            return AudioListObservable.of(false)
        }

        if (!StoreActivity.isVersionSupported(packageNames[0], versionCode)) {
            return AudioListObservable.of(false)
        }

        val updateChecker = UpdateAvailableChecker(versionCode, themeId)
        val apkUrls = apkUrls
        if (apkUrls != null) {
            // A cached string is checked right away, so the result is synchronous.
            return AudioListObservable.of(updateChecker.isUpdateAvailable(apkUrls))
        }

        // With no cached data, the result is marked async and maps the fetched JSON through
        // UpdateAvailableChecker once it arrives.
        return AudioListObservable(getApkUrlTask()
                .map(UpdateCheckMapper(updateChecker)), true)
    }

    /**
     * Known results are returned at once. Async results return false now and call
     * delayedSetNeedUpdate later, on the main thread, only if an update exists, with the
     * subscription dropped on ON_DESTROY.
     */
    fun checkNeedUpdate(item: StoreEntryData, activity: BaseActivity, delayedSetNeedUpdate: () -> Unit): Boolean {
        val needUpdate = needUpdate(item.packageNames, item.id)
        if (needUpdate.isAsync) {
            needUpdate
                    .justObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)
                    .subscribe(DelayedUpdateCallback(delayedSetNeedUpdate), ErrorLogger)
            return false
        }
        // On this path the value was built directly with AudioListObservable.of, so blockingFirst
        // reads it without waiting on the network.
        return needUpdate.observable.blockingFirst()
    }

}
