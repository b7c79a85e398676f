/*
 * Wraps the licence check in an Observable that sends the saved code together with the account
 * list to LandariaApi. On success bindKey is saved under "bind", where the account getter reads it
 * back, and on failure a message is shown; both paths close the dialog.
 */
package app.landaria.player.Dialogs

import android.os.Bundle
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Helpers.securePreferences
import app.landaria.player.R
import app.landaria.player.Utils.Messages
import io.reactivex.Observable

/**
 * Binds the player's licence key to a Google or VK account (the bind key) at the licence server;
 * with bindElseAlready, to one more account beside the bound one.
 */
class BoundKeyDialog : BaseBoundKeyDialog() {
    override val account: String?
        get() = securePreferences().getString("bind")

    override fun createBindTask(account: String?, key: String): Observable<Boolean> = Observable.fromCallable {
        // Example: a saved bind of "a" with key "b" sends "a,b"; with nothing bound, only "b" is
        // sent.
        LandariaApi.checkPlayerLicense(securePreferences().getString("code"), listOfNotNull(account, key).joinToString(","))
    }

    override fun onBindSuccess() {
        securePreferences().putString("bind", bindKey)
        Messages.show(R.string.successfully)
        dismiss()
    }

    override fun onBindFailure() {
        Messages.show(R.string.bound_already)
        dismiss()
    }

    companion object {
        fun newInstance(bindElseAlready: Boolean) = BoundKeyDialog().apply {
            arguments = Bundle().apply { putBoolean("bindElseAlready", bindElseAlready) }
        }
    }
}
