/*
 * Lets the user link a key to a Google or VK identity. A row click or a login result produces a
 * prefixed key, and startBinding runs the subclass's bind task on an IO thread. The outcome is
 * reported through the subclass callbacks or an error message. The processing flag blocks clicks
 * and new bindings while a task runs. bindElseAlready, read in onCreate, chooses the prompt text
 * and whether the current account goes to the task. The dialog stays on EventBus from
 * onViewCreated to onDestroyView, so a VK login event still starts the binding.
 */
package app.landaria.player.Dialogs

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import app.landaria.player.App
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.R
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.Messages
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.plugin.VkPlugin
import app.landaria.player.vk.plugin.handleVkLoginResult
import app.landaria.player.vk.plugin.switchVkAccount

import com.google.android.gms.common.AccountPicker
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

/**
 * Base class for dialogs, where user links accounts
 */

abstract class BaseBoundKeyDialog : AbsThemedDialog(), View.OnClickListener {
    protected lateinit var pullToRefreshAttacher: PullToRefreshAttacher
    /**
     * False when the arguments lack the key. When true, the account is passed to the bind task and
     * the prompt text changes.
     */
    protected var bindElseAlready: Boolean = false
        private set
    /**
     * Holds the key of the latest binding attempt and is set before its task starts.
     */
    protected lateinit var bindKey: String
    private var processing = false

    private fun startBinding(key: String) {
        // Drops a second request while one is running, so a repeated click or login event cannot
        // start two tasks.
        if (processing) {
            return
        }
        processing = true
        bindKey = key
        pullToRefreshAttacher.setRefreshing(true)
        // Only a dialog opened with bindElseAlready sends the current account; otherwise the task
        // gets null.
        val account : String? = if (bindElseAlready) this.account else null
        // The subscription is disposed at ON_DESTROY, so neither callback runs against a destroyed
        // dialog. Both callbacks clear processing and the refresh spinner before reporting.
        Async.io(createBindTask(account, key))
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ aBoolean: Boolean? ->
                    processing = false
                    pullToRefreshAttacher.setRefreshing(false)
                    if (aBoolean == true) {
                        if (bindElseAlready) {
                            onBindSuccess()
                        } else {
                            onBindFailure()
                        }
                    } else {
                        if (bindElseAlready) {
                            Messages.show(getString(R.string.error_unknown))
                        } else {
                            // Without bindElseAlready, a null result shows the generic error and
                            // false shows the wrong-binding message.
                            if (aBoolean == null) {
                                Messages.show(getString(R.string.error_unknown))
                            } else {
                                Messages.show(getString(R.string.error_bound_is_wrong))
                            }
                        }
                    }
                }, { throwable ->
                    processing = false
                    pullToRefreshAttacher.setRefreshing(false)
                    Errors.handler()(throwable)
                })
    }

    protected abstract val account: String?

    protected abstract fun createBindTask(account: String?, key: String): Observable<Boolean>

    protected abstract fun onBindSuccess()

    protected abstract fun onBindFailure()

    override fun getLayoutId(): Int {
        return R.layout.dialog_bound_key
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshAttacher = createPullToRefreshAttacher(view, null)

        view.findViewById<View>(R.id.linearGoogle).setOnClickListener(this)
        // The VK row is hidden when no VK plugin is registered, so its click branch is reachable
        // only when the plugin is present.
        if (App.plugins().getPlugin(VkPlugin.pluginId) == null) {
            view.findViewById<View>(R.id.linearVk).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.linearVk).setOnClickListener(this)
        }


        val textView = view.findViewById<TextView>(R.id.textBound)
        if (bindElseAlready) {
            textView.text = getString(R.string.bind_for_sec)
        } else {
            textView.text = getString(R.string.sign_in_bound)
        }

        // Paired with the unregister in onDestroyView. EventBus throws if the same subscriber is registered
        // twice.
        EventBus.getDefault().register(this)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments!!
        bindElseAlready = bundle.getBoolean("bindElseAlready")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Lets subclasses set or clear the guard that startBinding and onClick check.
     */
    protected fun setProcessing(processing: Boolean) {
        this.processing = processing
    }

    override fun onClick(v: View) {
        if (processing) {
            return
        }

        when (v.id) {
            R.id.linearVk -> {
                val vkAccount = VkAccount.getInstance()
                // A logged-in VK account binds at once with the key vk_ plus its user id, so user
                // 42 gives vk_42. Otherwise the account switch starts, and binding waits for the
                // VK login action event.
                if (vkAccount.isLoggedIn) {
                    startBinding("vk_" + vkAccount.userId)
                } else {
                    switchVkAccount(this)
                }
            }
            R.id.linearGoogle -> try {
                val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
                // 423 is the request code of the Google account picker
                startActivityForResult(intent, 423)
            } catch (e: ActivityNotFoundException) {
                Messages.show(getString(R.string.error) + ": " + e.message)
            }

        }
    }

    @Subscribe
    fun onMessageReceived(event: ActionEvent) {
        // On the VK login action, binds with the user id of the VK account that is now current.
        if (event.action() == "app.landaria.player.action.vk_log_in") {
            startBinding("vk_" + VkAccount.getInstance().userId)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 423 && resultCode == Activity.RESULT_OK) {
            // The chosen Google account name becomes the key with a gp_ prefix; data must be
            // present when the result is OK.
            startBinding("gp_" + data!!.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
        } else {
            // Every other result goes to the VK login handler, unless the dialog is no longer
            // attached to an activity.
            val context = activity?: return
            context.handleVkLoginResult(requestCode, resultCode, data)
        }
    }
}
