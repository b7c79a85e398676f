/*
 * Asks the licence server whether an installed paid theme is licensed for the bind saved in secure
 * preferences, and reports the answer through callbacks set beforehand. check runs the blocking
 * call through Async.io and drops the result once the activity is destroyed.
 */
package app.landaria.player.Activities

import androidx.lifecycle.Lifecycle
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.models.StoreEntryData
import app.landaria.player.Helpers.securePreferences
import app.landaria.player.R
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.ResourceHelper
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import java.util.concurrent.Callable

/**
 * Checks a paid theme that is installed on this device with the licence server, under the account's
 * bind. The store falls back to the theme's own activation when this fails.
 */
class ThemeLicenseChecker(private val activity: BaseActivity, val entryData: StoreEntryData) {
    /**
     * Both are no-ops until setCallbacks runs, so a check started earlier reports to no one.
     */
    private var onSuccess: () -> Unit = {}
    private var onFailure: (Throwable) -> Unit = {}

    fun setCallbacks(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) {
        this.onSuccess = onSuccess
        this.onFailure = onFailure
    }

    fun check() {
        Async.io(Callable {
            LandariaApi.checkThemeLicense(null, entryData.id, securePreferences().getString("bind"))
        }).bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    // A false answer becomes a CheckSiteException with the wrong-code message and
                    // no cause; request errors are passed on unchanged.
                    if (it) onSuccess() else onFailure(CheckSiteException(ResourceHelper.getString(R.string.code_is_wrong), null))
                }, { onFailure(it) })
    }
}
