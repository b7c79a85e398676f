/*
 * Drives the VK section of the settings screen. bindView looks up the preference rows and wires
 * one shared click listener. It also sets the account row from the login state, registers on
 * EventBus and reattaches callbacks to dialogs restored after recreation. The click listener picks
 * an action by view id: cache clearing, folder picking, import, or sign-in and logout. The
 * broadcast checkbox is first synced from VK, and later toggles go through BroadcastToggleHandler.
 * onDetach unregisters from EventBus, so it must follow bindView.
 */
package app.landaria.player.vk.plugin

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Lifecycle

import app.landaria.player.App
import app.landaria.player.Dialogs.FoldersChooserDialog
import app.landaria.player.Dialogs.SureDialog
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Helpers.Logger
import app.landaria.player.R
import app.landaria.player.Views.Compound.CompoundCheckboxPref
import app.landaria.player.Views.Compound.CompoundItemPref
import app.landaria.player.Views.Compound.CompoundMainPref
import app.landaria.player.Datas.events.ActionEvent
import app.landaria.player.plugin.AbsPlugin
import app.landaria.player.plugin.PrefComponent
import app.landaria.player.Utils.applyCompletableSchedulers
import app.landaria.player.Utils.applySchedulers
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.data.VkAccount
import app.landaria.player.vk.helpers.VkDB
import app.landaria.player.vk.helpers.VkFolderPaths
import app.landaria.player.vk.helpers.VkDbScheduler
import app.landaria.player.vk.helpers.saveFolder

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Completable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VkPrefComponent(prefFragment: PrefFragment, absPlugin: AbsPlugin<*>) : PrefComponent(prefFragment, absPlugin) {

    companion object {
        /**
         * Preference key under which the chosen cache folder path is stored, exposed through
         * getFolderPrefKey.
         */
        private var folderPrefKey = "foldertracks"

        // Request code that marks folder chooser results meant for this component
        private var folderRequestCode = 893

        fun getFolderPrefKey() = folderPrefKey
    }

    /**
     * These lateinit fields are assigned in bindView, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logoutPref: CompoundItemPref
    lateinit var broadcastPref: CompoundCheckboxPref

    lateinit var cachedFolderPref: CompoundItemPref

    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.prefVkDeleteCache -> {
                // When the vkDeleteNoAsk preference is true, the confirmation is skipped and the
                // cache is cleared at once.
                if (App.prefs().getBoolean("vkDeleteNoAsk", false)) clearVkCache()
                else {
                    // bindView matches this key string through getRequestKey to reattach the
                    // confirm callback after recreation.
                    val dialog = SureDialog.newInstance(
                            "vkDeleteNoAsk",
                            prefFragment.getString(R.string.DeleteVkCache),
                            0)
                    dialog.setOnSure { clearVkCache() }
                    dialog.show(prefFragment.fragmentManager!!, "SureDialog_vk")
                }
            }

            R.id.prefVkFolder -> {
                val dialog = FoldersChooserDialog.newInstance(
                        dialogRequestCode = folderRequestCode,
                        initPath = VkFolderPaths.getCachedFolder(false),
                        canCreate = true)
                // Only results carrying this component's request code are saved, and only the
                // first selected path is used.
                dialog.setFolderChooserListener { path, dialogRequestCode ->
                    if (dialogRequestCode == folderRequestCode) saveCachedFolder(path.elementAt(0))
                }
                dialog.show(prefFragment.fragmentManager!!, "FoldersChooserDialog_vk")
            }

            R.id.prefVkImport -> (prefFragment.getMainActivity()!!.pluginManager.findPlugin(VkPlugin.pluginId)
                    as VkMenuComponent).startImport()

            R.id.prefVkLogout -> {
                // The row is reset to the sign-in text right away; the signed-in text comes back
                // only through onMessageReceived after a login action.
                if (VkAccount.getInstance().isLoggedIn) {
                    logoutPref.setTitle(prefFragment.getString(R.string.authorization))
                    logoutPref.setSubTitle(prefFragment.getString(R.string.auth_subtitle))
                    VkMenuComponent.logoutAction.run()
                } else {
                    // The VK section is opened when it is not on screen, and signs in.
                    val component = findMenuComponent()
                    component?.signIn()
                }
            }
        }
    }

    override fun getLayoutRes() = R.layout.pref_vk

    override fun onDetach() {
        super.onDetach()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Reads the broadcast flag from VK, stores it locally and sets the checkbox; any failure is
     * ignored, so the stored value and checkbox stay as they were.
     */
    fun syncBroadcastState() {
        if (!VkAccount.getInstance().isLoggedIn) return
        VkApi.getBroadcastEnabled()
                .applySchedulers()
                .subscribe({
                    VkBroadcastSettings.setBroadcastEnabled(it)
                    broadcastPref.setChecked(it)
                }, IgnoreErrorConsumer)
    }

    private fun findMenuComponent(): VkMenuComponent? {
        Logger.log("menu components = ${prefFragment.getMainActivity()!!.pluginManager.getPlugins()}")
        return prefFragment.getMainActivity()!!.pluginManager.findPlugin(VkPlugin.pluginId)
    }

    @SuppressLint("CheckResult")
    private fun clearVkCache() {
        // The store and its DAO are both cleared on the VK database scheduler; the toast shows
        // only on completion, and the subscription is dropped once the fragment reaches
        // ON_DESTROY.
        Completable.fromAction {
            VkDB.get().clear()
            VkDB.get().getDao().clearAll()
        }
                .applyCompletableSchedulers(VkDbScheduler.get())
                .bindUntilEvent(prefFragment, Lifecycle.Event.ON_DESTROY)
                .subscribe(SuccessToastAction)
    }

    @Subscribe
    fun onMessageReceived(messageEvent: ActionEvent) {
        // Only the VK login action switches the row to the logout text and shows the account
        // login.
        if (messageEvent.action() == "app.landaria.player.action.vk_log_in") {
            logoutPref.setTitle(prefFragment.getString(R.string.vk_logout))
            logoutPref.setSubTitle(VkAccount.getInstance().login)
        }
    }

    override fun bindView(compoundMainPref: CompoundMainPref, savedInstanceState: Bundle?) {
        cachedFolderPref = compoundMainPref.findViewById(R.id.prefVkFolder)
        cachedFolderPref.setOnClickListener(clickListener)
        cachedFolderPref.setSubTitle(VkFolderPaths.getCachedFolder(false))

        logoutPref = compoundMainPref.findViewById(R.id.prefVkLogout)
        broadcastPref = compoundMainPref.findViewById(R.id.prefBroadcast)

        compoundMainPref.findViewById<View>(R.id.prefVkDeleteCache).setOnClickListener(clickListener)
        compoundMainPref.findViewById<View>(R.id.prefVkImport).setOnClickListener(clickListener)

        if (VkAccount.getInstance().isLoggedIn) {
            val login = VkAccount.getInstance().login
            logoutPref.setTitle(prefFragment.getString(R.string.vk_logout))
            logoutPref.setSubTitle(login)
        } else {
            logoutPref.setTitle(prefFragment.getString(R.string.authorization))
            logoutPref.setSubTitle(prefFragment.getString(R.string.auth_subtitle))
        }
        logoutPref.setOnClickListener(clickListener)

        // Registered here and unregistered in onDetach; this registration is what lets
        // onMessageReceived update logoutPref.
        EventBus.getDefault().register(this)
        // Dialogs restored by the fragment manager after recreation are found by tag and given
        // callbacks bound to this instance again.
        if (savedInstanceState != null) {
            val dialog = prefFragment.fragmentManager!!.findFragmentByTag(
                    "FoldersChooserDialog_vk") as FoldersChooserDialog?
            dialog?.setFolderChooserListener { path, dialogRequestCode ->
                if (dialogRequestCode == folderRequestCode) saveCachedFolder(path.elementAt(0))
            }

            val sureDialog = prefFragment.fragmentManager!!.findFragmentByTag(
                    "SureDialog_vk") as SureDialog?
            if (sureDialog?.getRequestKey() != null)
                when (sureDialog.getRequestKey()) {
                    "vkDeleteNoAsk" -> {
                        sureDialog.setOnSure { clearVkCache() }
                    }
                }
        }

        // The sync is requested before the toggle handler is attached; its result arrives later
        // and updates both the checkbox and the stored flag.
        syncBroadcastState()
        broadcastPref.setOnClickCompoundPref(BroadcastToggleHandler)
    }

    /**
     * Saves the folder under folderPrefKey, shows it as the row subtitle and records it through
     * the DAO's saveFolder.
     */
    private fun saveCachedFolder(folder: String) {
        App.prefs().edit().putString(folderPrefKey, folder).apply()

        cachedFolderPref.setSubTitle(folder)
        VkDB.get().getDao().saveFolder(folder)
    }
}
