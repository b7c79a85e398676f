/*
 * Drives the app's settings screen. initView looks up the compound preference views, inserts
 * plugin preference components before the About block, fills subtitles from App.prefs, wires
 * clicks to onClick and registers the fragment as a shared-preference listener.
 * onSharedPreferenceChanged turns each key change into its side effect, such as a database reset,
 * a player restart, a recolour or an activity recreate. Dialog results return through
 * onFolderChoose, onColorPicked, onSeekChanged and powerSavingListener; onActivityCreated
 * reattaches these to restored dialogs, and onDestroyView undoes the registrations. The companion
 * reads scan folders, language and encoding from prefs.
 */
package app.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.Lifecycle

import app.landaria.player.AbsMainActivity
import app.landaria.player.Activities.BaseActivity
import app.landaria.player.Activities.NotifPrefActivity
import app.landaria.player.Activities.PrefActivity
import app.landaria.player.Activities.StoreActivity
import app.landaria.player.Adapters.AbsAudiosAdapter
import app.landaria.player.App
import app.landaria.player.Dialogs.BoundKeyDialog
import app.landaria.player.Dialogs.ColorPickerDialog
import app.landaria.player.Dialogs.FoldersChooserDialog
import app.landaria.player.Dialogs.LicenseDialog
import app.landaria.player.Dialogs.PowerSavingDialog
import app.landaria.player.Dialogs.PrefSeekDialog
import app.landaria.player.Dialogs.SureDialog
import app.landaria.player.Fragments.equalizer.EqualizerPresets
import app.landaria.player.Helpers.Logger
import app.landaria.player.Helpers.securePreferences
import app.landaria.player.R
import app.landaria.player.Services.CommonReceiver
import app.landaria.player.Services.PlayingService
import app.landaria.player.Tasks.MediaScanner
import app.landaria.player.Utils.AppLinksUtils
import app.landaria.player.Utils.AppVersionUtils
import app.landaria.player.Utils.CoverUtils
import app.landaria.player.Utils.FileUtils
import app.landaria.player.Utils.Messages
import app.landaria.player.Utils.ResourceHelper
import app.landaria.player.Utils.ViewUtils
import app.landaria.player.Utils.applyIoScheduler
import app.landaria.player.Utils.subscribeAndLogErrors
import app.landaria.player.Views.Compound.CompoundCheckboxPref
import app.landaria.player.Views.Compound.CompoundItemPref
import app.landaria.player.Views.Compound.CompoundListPref
import app.landaria.player.Views.Compound.CompoundMainPref
import app.landaria.player.Views.Compound.CompoundSeekPref
import app.landaria.player.plugin.PrefComponent
import app.landaria.player.vk.plugin.VkPlugin
import app.landaria.player.vk.plugin.VkPrefComponent

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import com.un4seen.bass.BASS

import io.marketing.dialogs.InstallTimeHelper

import io.reactivex.Completable

import java.util.ArrayList
import java.util.Locale

/**
 * The implemented interfaces are how dialogs, seek preferences, the main activity's colour filter
 * and App.prefs call back into this fragment; each callback assumes initView has already assigned
 * the lateinit views.
 */
class PrefFragment : BaseFragment(), View.OnClickListener, AbsMainActivity.MainActivityListener,
        ColorPickerDialog.ColorPickerListener, PrefSeekDialog.PrefSeekListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Counts long clicks on the buy link. Since the count must exceed 2 before the developer item
     * is added, the fourth long click enables it: the first three raise it to 1, 2 and 3, and the
     * fourth passes.
     */
    private var clickCount = 0

    private lateinit var mainPrefAudio: CompoundMainPref
    private lateinit var mainPrefControl: CompoundMainPref
    private lateinit var mainPrefCovers: CompoundMainPref
    private lateinit var mainPrefOther: CompoundMainPref
    private lateinit var mainPrefScanner: CompoundMainPref
    private lateinit var mainPrefAbout: CompoundMainPref
    private lateinit var prefCoversFolder: CompoundItemPref
    private lateinit var prefScanFolder: CompoundItemPref
    private lateinit var prefElementsColor: CompoundItemPref
    private lateinit var mainPrefWear: CompoundMainPref
    private lateinit var prefKey: CompoundItemPref
    private lateinit var prefAverageColor: CompoundCheckboxPref
    private lateinit var prefPowerSaving: CompoundCheckboxPref
    private lateinit var prefCoverPhone: CompoundCheckboxPref
    private lateinit var prefLockscreen: CompoundCheckboxPref
    private lateinit var prefAnimateList: CompoundListPref
    private lateinit var prefTranslateLockscreenWear: CompoundCheckboxPref
    private lateinit var prefCrossfade: CompoundSeekPref
    private lateinit var prefSensitivityShake: CompoundSeekPref

    lateinit var viewLicenses: CompoundItemPref
    /**
     * Set only by addDevItem, so it stays null until the developer section is shown, and colour
     * filtering skips it until then.
     */
    private var devItemView: CompoundMainPref? = null
    /**
     * Plugin preference components, filled in initView and null before that, which is why later
     * uses go through safe calls.
     */
    private var prefComponents: List<PrefComponent>? = null
    lateinit var prefUpdates: CompoundCheckboxPref

    /**
     * One instance serves both the freshly shown PowerSavingDialog and one restored in
     * onActivityCreated, so both paths update the same views.
     */
    private val powerSavingListener = object : PowerSavingDialog.PowerSavingListener {
        override fun onPowerSavingChanged(powerSaving: Boolean) {
            // Keeps the power-saving checkbox in step with the state chosen inside the dialog.
            prefPowerSaving.setChecked(powerSaving)
        }

        override fun onSettingChanged(whichSetting: String?, powerSaving: Boolean, isChecked: Boolean) {
            // A dependent preference is disabled only when both isChecked and powerSaving are true.
            val enabled = !(isChecked && powerSaving)

            when (whichSetting) {
                "poweranimations" -> prefAnimateList.setEnabled(enabled)
                "powertranslate" -> {
                    setVkEnabled(enabled)
                    prefCoverPhone.setEnabled(enabled)
                }
                "powercolors" -> prefAverageColor.setEnabled(enabled)
            }
        }
    }

    /**
     * Called for every key written to App.prefs while registered (from the end of initView until
     * onDestroyView), including writes made by this method itself. Keys not listed fall through
     * with no effect, so the bound start and end times written in the test branch do not re-enter
     * it. The first five keys reset the database via resetDatabase(false), and the three field
     * positions are copied into AbsAudiosAdapter's static fields with defaults 3, 1 and 2.
     */
    override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String) {
        Logger.debug("onPrefChange key = $key")

        when (key) {
            "encoding", "skipmp4", "skipogg", "lesssec", "skipshorttime_pos" -> resetDatabase(false)
            "additionalfield_pos" -> AbsAudiosAdapter.additionalfield = pref.getInt(key, 3)
            "topfield_pos" -> AbsAudiosAdapter.topfield = pref.getInt(key, 1)
            "bottomfield_pos" -> AbsAudiosAdapter.bottomfield = pref.getInt(key, 2)
            "audiooutput2_pos" -> {
                // The position is read before the player is released and passed as
                // Landaria.CurTime, so the track reloads on the new output at the same point.
                val position = PlayingService.bassPlayer.position()
                PlayingService.bassPlayer.release()
                // A new player is created only after the old one is released, and only then is the
                // service asked to reload the track on it.
                App.initPlayer(requireContext())
                val i = Intent(activity, PlayingService::class.java)
                i.action = "app.landaria.player.action.reload_track"
                i.putExtra("Landaria.CurTime", position)
                requireActivity().startService(i)
            }
            "translatelockscreen" -> {
                // Mirrors the stored translatelockscreen value onto the wear lock-screen checkbox,
                // default true.
                prefTranslateLockscreenWear.setChecked(pref.getBoolean(key, true))
            }
            "language" -> {
                // updateEncodingPref must run before recreate, because recreate tears this
                // fragment down along with its resources.
                BaseActivity.setLocaleForLanguage(activity!!)
                updateEncodingPref(pref)
                activity!!.recreate()
            }
            "averagecolor" -> {
                updateColorPrefs(pref)
            }
            "intColor" -> {
                // Re-derives the main colour from the newly stored intColor, then repaints the
                // settings activity with it.
                AbsMainActivity.setIntColor(false, getMainActivity()!!)
                prefActivity.refreshColors()
            }
            "disable_auto_rotate" -> BaseActivity.updateOrientation(activity, true)
            "play_nbo_test_active", "play_nbo_test_timeout_pos", "play_nbo_test_wait_pos" -> {
                // Recomputes the test window whenever any of its three settings change; when the
                // test is inactive, previously stored bound times are left as they were.
                val active = pref.getBoolean("play_nbo_test_active", false)
                if (active) {
                    // positions are steps of 5 seconds, position 0 means 5 minutes
                    val timeout = pref.getInt("play_nbo_test_timeout_pos", 0)
                    val wait = pref.getInt("play_nbo_test_wait_pos", 0)
                    // Example: timeout position 3 gives 3 * 5 * 1000 = 15000 ms, while position 0
                    // gives 300000 ms rather than zero.
                    val length = if (timeout == 0) {
                        5 * 60 * 1000
                    } else {
                        timeout * 5 * 1000
                    }
                    // Same rule for the delay before the window opens: wait position 2 gives 10000
                    // ms, and position 0 again gives 300000 ms.
                    val waitTime = if (wait != 0) {
                        wait * 5 * 1000
                    } else {
                        5 * 60 * 1000
                    }

                    val start = System.currentTimeMillis() + waitTime

                    // The window runs from now + waitTime to start + length; wait 10000 and
                    // timeout 15000 give a window from 10 s to 25 s after now. addDevItem compares
                    // the end time with the clock to uncheck the test box.
                    pref.edit().putLong("play_nbo_test_bound_start_time", start).apply()
                    pref.edit().putLong("play_nbo_test_bound_end_time", start + length).apply()
                }
            }
            "poweranimations" -> {
                // Applied to the main activity at once; the default true matches the one used for
                // poweranimations in initView.
                getMainActivity()!!.setAnimationsEnabled(pref.getBoolean(key, true))
            }
            "powercolors" -> {
                updateColorPrefs(pref)
            }
            "lockscreen" -> prefLockscreen.setChecked(pref.getBoolean(key, true))
            "powersaving" -> {
                // setPowerSaving runs first because updateColorPrefs reads the activity's
                // isPowerSavingEnabled when choosing the colour mode.
                getMainActivity()!!.setPowerSaving(pref.getBoolean(key, false))
                updateColorPrefs(pref)
            }
            "menuitems_check" -> getMainActivity()!!.getMenuFragment().updateMenuItems()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.preferences
    }

    /**
     * Fallback colour for intColor lookups. When intColor is already stored, getInt never uses its
     * fallback, so 0 is returned without reading the theme; otherwise the value is the first entry
     * of the theme's default_colors array. In initView the same value in hex backs the stringColor
     * subtitle, so a stored intColor with no stringColor would show "0".
     */
    private val defaultColor: Int
        get() {
            val color: Int
            if (App.prefs().contains("intColor")) {
                color = 0
            } else {
                color = ResourceHelper.getIntArrayAttr(R.attr.default_colors, activity!!)!![0]
            }
            return color
        }

    val prefActivity: PrefActivity
        get() = activity as PrefActivity

    @SuppressLint("ApplySharedPref")
    override fun onClick(v: View) {
        when (v.id) {
            R.id.prefNotifPref -> activity!!.startActivity(Intent(activity, NotifPrefActivity::class.java))
            R.id.prefKey -> {
                val bkd = BoundKeyDialog.newInstance(true)
                bkd.show(activity!!.supportFragmentManager, "BoundKeyDialog")
            }
            R.id.prefCoversDeleteCache -> {
                // When coversDeleteNoAsk is true the cache is cleared at once; otherwise a
                // SureDialog asks first. The dialog's request key is that same pref key, which
                // onActivityCreated matches to give a restored dialog its callback again.
                if (App.prefs().getBoolean("coversDeleteNoAsk", false)) {
                    clearCoversCache()
                } else {
                    val dialog = SureDialog.newInstance("coversDeleteNoAsk", getString(R.string.DeleteCoversCache), 0)
                    dialog.setOnSure { clearCoversCache() }
                    dialog.show(fragmentManager!!, "SureDialog")
                }
            }
            R.id.prefEvaluateApp -> AppLinksUtils.rateApp(activity!!, App.instance.packageName, true)
            R.id.prefFaq -> AppLinksUtils.openUrl(activity!!, "https://player.example/faq", false)
            R.id.prefSkins -> {
                startActivity(Intent(activity, StoreActivity::class.java))
                getMainActivity()!!.getMenuFragment().onStoreOpened()
            }
            R.id.prefDropDb -> {
                // A reset requested while MediaScanner is scanning is refused with a please-wait
                // message; otherwise resetDatabase(true) starts the drop and success is reported.
                if (MediaScanner.scanner.isScanning) {
                    Messages.show(R.string.please_wait)
                } else {
                    resetDatabase(true)
                    Messages.show(getString(R.string.successfully))
                }
            }
            // If no app can open the built site URL, startActivity throws
            // ActivityNotFoundException and the user sees fnct_not_available instead.
            R.id.prefOnSite -> try {
                startActivity(AppLinksUtils.openIntent(CommonReceiver.buildSiteUrl("player.example/buy")))
            } catch (ex: ActivityNotFoundException) {
                Messages.show(R.string.fnct_not_available)
            }

            R.id.prefShareApp -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // The send intent is checked for a handler before the store link is added; with
                // none, only an error message appears.
                if (!AppLinksUtils.canResolve(activity!!, shareIntent)) {
                    Messages.show(R.string.error)
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity!!.packageName)
                    startActivity(shareIntent)
                }
            }
            R.id.prefContact -> {
                val emailIntent = Intent(android.content.Intent.ACTION_SEND)
                emailIntent.type = "message/rfc822"
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf("support@player.example"))

                // With no mail handler, the ActivityNotFoundException is caught and a short toast
                // is shown.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."))
                } catch (ex: android.content.ActivityNotFoundException) {
                    Toast.makeText(activity, getString(R.string.fnct_not_available),
                            Toast.LENGTH_SHORT).show()
                }

            }
            R.id.prefElementsColor -> {
                // Opens the picker at the stored colour, or at defaultColor when none is stored;
                // the result arrives in onColorPicked.
                val intColor = App.prefs().getInt("intColor", defaultColor)
                val colorPickerDialog = ColorPickerDialog.newInstance(intColor, 0, false)
                colorPickerDialog.setColorPickerListener(this)
                colorPickerDialog.show(fragmentManager!!, "ColorPickerDialog")
            }
            R.id.prefAlbumArtFolder -> {
                // request code 835: covers folder
                val dialog = FoldersChooserDialog.newInstance(835, CoverUtils.getCoverFolder(false), true)
                // The 835 code comes back in onFolderChoose, which keeps only the first chosen
                // path as the covers folder.
                dialog.setFolderChooserListener(::onFolderChoose)
                dialog.show(fragmentManager!!, "FoldersChooserDialog")
            }
            R.id.prefPowerSaving -> {
                // Shown with the shared powerSavingListener so the dialog's choices reach the
                // checkbox and the dependent prefs.
                val dialog = PowerSavingDialog()
                dialog.setPowerSavingListener(powerSavingListener)
                dialog.show(fragmentManager!!, "PowerSavingDialog")
            }
            R.id.prefScanFolder -> {
                // request code 925: scan folders
                val dialog = FoldersChooserDialog.newInstance(925, "/",
                        false, ArrayList(LanguageEncodingHelper.getScanFolders()))
                // Opened at the root with the current scan folders passed in; code 925 makes
                // onFolderChoose store the new set and reset the database.
                dialog.setFolderChooserListener(::onFolderChoose)
                dialog.show(fragmentManager!!, "FoldersChooserDialog")
            }
            R.id.prefLicenses -> LicenseDialog.newInstance().show(fragmentManager!!, "LicenseDialog")
        }
    }

    /**
     * Registers for colour filter updates. After a configuration change, the fragment manager
     * re-creates any dialogs that were showing, so each is found by the tag it was shown with and
     * given this fragment's callbacks again. These tags must match those passed to show() in
     * onClick.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = getMainActivity()!!
        activity.addColorFilterListener(this)
        if (savedInstanceState != null) {
            val choose = fragmentManager!!.findFragmentByTag("FoldersChooserDialog") as FoldersChooserDialog?
            choose?.setFolderChooserListener(::onFolderChoose)
            val picker = fragmentManager!!.findFragmentByTag("ColorPickerDialog") as ColorPickerDialog?
            picker?.setColorPickerListener(this)
            val sure = fragmentManager!!.findFragmentByTag("SureDialog") as SureDialog?
            if (sure?.getRequestKey() != null) {
                // Only the coversDeleteNoAsk request is handled; a SureDialog restored with any
                // other key gets no callback.
                when (sure.getRequestKey()) {
                    "coversDeleteNoAsk" -> sure.setOnSure { clearCoversCache() }
                }
            }
            val powerSaving = fragmentManager!!.findFragmentByTag("PowerSavingDialog") as PowerSavingDialog?
            powerSaving?.setPowerSavingListener(powerSavingListener)
        }

        view?.apply {
            // The scroll view is padded below the action bar, and also below the status bar when
            // that bar is translucent; a bar size of 56 with a status bar of 24 gives a top
            // padding of 80.
            val ab = ResourceHelper.getAttrDimension(android.R.attr.actionBarSize, activity)
            if (activity.isStatusBarTranslucent()) {
                ViewUtils.setPaddingTop(findViewById<View>(R.id.scrollView), activity.getStatusBarHeight() + ab)
            } else {
                ViewUtils.setPaddingTop(findViewById<View>(R.id.scrollView), ab)
            }
        }
    }

    /**
     * Handles a toggle of the power-saving checkbox. A dependent preference changes only if its
     * own power sub-setting (default true) is on, and it is disabled when onSelect is true and
     * enabled again when it is false.
     */
    fun onClickPowerSave(keyPref: String, onSelect: Boolean) {
        if (App.prefs().getBoolean("poweranimations", true))
            prefAnimateList.setEnabled(!onSelect)
        if (App.prefs().getBoolean("powertranslate", true)) {
            setVkEnabled(!onSelect)
            prefCoverPhone.setEnabled(!onSelect)
        }
        if (App.prefs().getBoolean("powercolors", true))
            prefAverageColor.setEnabled(!onSelect)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_settings, menu)
    }

    /**
     * Applies the main activity's colour filter to all seven section headers, to the update and
     * power-saving checkboxes, to the developer item when present and to every plugin component.
     */
    override fun applyColorFilter(filter: ColorFilter?) {
        mainPrefAbout.setColorFilter(filter)
        mainPrefAudio.setColorFilter(filter)
        mainPrefControl.setColorFilter(filter)
        mainPrefCovers.setColorFilter(filter)
        mainPrefOther.setColorFilter(filter)
        mainPrefScanner.setColorFilter(filter)
        mainPrefWear.setColorFilter(filter)
        prefUpdates.applyColorFilter(filter)
        prefPowerSaving.applyColorFilter(filter)
        devItemView?.setColorFilter(filter)
        prefComponents?.forEach { it.applyColorFilter(filter) }
    }

    /**
     * Builds the screen once per view. The lateinit fields are assigned here, so no callback that
     * touches them may run earlier. The shared-preference listener is registered at the end and
     * removed again in onDestroyView.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        mainPrefAbout = view.findViewById(R.id.prefAbout)
        prefCoverPhone = view.findViewById(R.id.prefDownloadArtPhone)
        prefAnimateList = view.findViewById(R.id.prefAnimateList)
        prefElementsColor = view.findViewById(R.id.prefElementsColor)
        prefAverageColor = view.findViewById(R.id.prefUseAverageColor)
        prefLockscreen = view.findViewById(R.id.prefLockScreen)
        prefTranslateLockscreenWear = view.findViewById(R.id.prefTranslateLockWear)

        mainPrefAudio = view.findViewById(R.id.prefAudio)
        mainPrefControl = view.findViewById(R.id.prefControl)
        mainPrefCovers = view.findViewById(R.id.prefCovers)
        mainPrefOther = view.findViewById(R.id.prefOthers)
        mainPrefWear = view.findViewById(R.id.prefWear)
        prefCoversFolder = view.findViewById(R.id.prefAlbumArtFolder)
        prefPowerSaving = view.findViewById(R.id.prefPowerSaving)
        mainPrefScanner = view.findViewById(R.id.prefScanner)
        // Language and encoding items only get their subtitles here; their changes arrive through
        // the language and encoding keys in onSharedPreferenceChanged.
        val prefLanguage: CompoundListPref = view.findViewById(R.id.prefLanguages)
        val prefEncodings: CompoundListPref = view.findViewById(R.id.prefEncodings)
        prefScanFolder = view.findViewById(R.id.prefScanFolder)
        prefCrossfade = view.findViewById(R.id.prefCrossFadeLength)
        prefSensitivityShake = view.findViewById(R.id.prefSensorValue)
        // The shake subtitle is formatted from sensor_value (default 0) and updated live by
        // onSeekChanged.
        prefSensitivityShake.setSubTitle(getString(R.string.shake_sensitivity, App.prefs().getInt("sensor_value", 0)))
        prefSensitivityShake.setListener(this)

        viewLicenses = view.findViewById(R.id.prefLicenses)

        // Each plugin supplies its own preference component; the components later receive colour
        // filters and are detached in onDestroyView.
        prefComponents = App.plugins().createPrefComponents(this)

        // plugin preferences go right before the "About" section
        val linearOuterPrefs = view.findViewById<ViewGroup>(R.id.linearOuterPrefs)
        // Insertion starts one slot above About, and idx++ keeps the plugin order. With About at
        // index 6, the first component goes to 5 and the next to 6, both ahead of the child that
        // was at 5.
        var idx = linearOuterPrefs.indexOfChild(mainPrefAbout) - 1
        prefComponents!!.forEach {
            val componentView = it.createView(linearOuterPrefs, savedInstanceState)
            linearOuterPrefs.addView(componentView, idx++)
        }

        // Reproduces at startup what onClickPowerSave does when power saving is switched on, so
        // dependent prefs start disabled when the saved state says so.
        if (App.prefs().getBoolean("powersaving", false)) {
            if (App.prefs().getBoolean("poweranimations", true))
                prefAnimateList.setEnabled(false)
            if (App.prefs().getBoolean("powertranslate", true)) {
                setVkEnabled(false)
                prefCoverPhone.setEnabled(false)
            }
            if (App.prefs().getBoolean("powercolors", true))
                prefAverageColor.setEnabled(false)
        }



        prefCoversFolder.setOnClickListener(this)
        prefCoversFolder.setSubTitle(CoverUtils.getCoverFolder(false))

        prefPowerSaving.setOnClickListener(this)
        // Besides the plain click listener above, selection changes are routed to
        // onClickPowerSave.
        prefPowerSaving.setOnClickCompoundPref { keyPref, onSelect ->
            onClickPowerSave(keyPref, onSelect)
        }

        prefScanFolder.setOnClickListener(this)
        updateScanFolderSubTitle(LanguageEncodingHelper.getScanFolders())

        prefElementsColor.setOnClickListener(this)
        // Shows the saved hex colour string, falling back to defaultColor written in hex.
        prefElementsColor.setSubTitle(App.prefs().getString("stringColor", Integer.toHexString(defaultColor)))

        // The buffer size seek pref only needs the listener; its subtitle is not set here.
        view.findViewById<CompoundSeekPref>(R.id.prefBufferSize).setListener(this)

        val prefAudioOutput: CompoundListPref = view.findViewById(R.id.prefAudioOutput)
        // Subtitles use the same formats as onSeekChanged: size 600 shows 600x600, quality 70
        // shows 70%, and crossfade 1000 shows 1000ms.
        val coverSize = App.prefs().getInt("coversize", 600)
        val prefCoverSize: CompoundSeekPref = view.findViewById(R.id.prefCoverSize)
        prefCoverSize.setListener(this)
        prefCoverSize.setSubTitle("${coverSize}x$coverSize")

        val prefCoverQuality: CompoundSeekPref = view.findViewById(R.id.prefCoverQuality)
        prefCoverQuality.setListener(this)
        prefCoverQuality.setSubTitle(App.prefs().getInt("coverquality", 70).toString() + "%")

        prefCrossfade.setListener(this)
        prefCrossfade.setSubTitle(App.prefs().getInt("crossfadelength", 1000).toString() + "ms")

        prefLanguage.setSubTitle(App.prefs().getString("language", Locale.getDefault().language))
        prefEncodings.setSubTitle(LanguageEncodingHelper.getEncodingTitle(App.prefs()))

        val prefShare = view.findViewById<CompoundItemPref>(R.id.prefShareApp)
        prefShare.setSubTitle(AppVersionUtils.getShareAppSubtitle())

        view.findViewById<CompoundItemPref>(R.id.prefEvaluateApp).setOnClickListener(this)
        view.findViewById<View>(R.id.prefContact).setOnClickListener(this)
        prefShare.setOnClickListener(this)

        val buyLink = view.findViewById<View>(R.id.prefOnSite)
        // In the Google Play build the buy link is hidden; other builds open the site from
        // onClick.
        if (app.landaria.player.BuildConfig.GOOGLE_PLAY_VERSION) {
            buyLink.visibility = View.GONE
        } else {
            buyLink.setOnClickListener(this)
        }
        // Once developer mode has been switched on, the section is added straight away on later
        // visits; otherwise long clicks on the buy link count towards turning it on.
        if (App.prefs().getBoolean("show-debug_prefs", false)) {
            addDevItem(linearOuterPrefs)
        } else {
            // several long clicks enable the developer preferences
            buyLink.setOnLongClickListener {
                // On success the flag is saved and the long-click listener removed, so the section
                // cannot be added a second time from this view.
                if (clickCount > 2) {
                    addDevItem(linearOuterPrefs)
                    App.prefs().edit().putBoolean("show-debug_prefs", true).apply()
                    buyLink.setOnLongClickListener(null)
                    Messages.show("Developer mode is activated")
                } else {
                    clickCount++
                }
                true
            }
        }


        run {
            view.findViewById<View>(R.id.prefNotifPref).setOnClickListener(this)

        }
        viewLicenses.setOnClickListener(this)
        view.findViewById<View>(R.id.prefFaq).setOnClickListener(this)
        view.findViewById<View>(R.id.prefDropDb).setOnClickListener(this)
        view.findViewById<View>(R.id.prefCoversDeleteCache).setOnClickListener(this)
        view.findViewById<View>(R.id.prefSkins).setOnClickListener(this)

        // The About header title carries the current version name.
        mainPrefAbout.setTitle(getString(R.string.About) + " v. " + AppVersionUtils.versionName(activity!!))

        run {
            prefKey = view.findViewById(R.id.prefKey)
            prefKey.setOnClickListener(this)
            // The key item is shown only when secure prefs hold promo "ok" and a code other than
            // appoftheday. Its subtitle is that code, or the stored bind value when the code is
            // empty.
            if ("ok" == securePreferences().getString("promo")) {
                val bind = securePreferences().getString("code")
                if ("appoftheday" == bind) {
                    prefKey.setVisibility(View.GONE)
                } else {
                    prefKey.setVisibility(View.VISIBLE)
                    prefKey.setSubTitle(if (FileUtils.isEmpty(bind)) securePreferences().getString("bind") else bind)
                }
            } else {
                prefKey.setVisibility(View.GONE)
            }
        }

        // Themes that define pref_divider_top get that drawable as a divider at the start of the
        // root layout; other themes show none.
        val dividerTop = ResourceHelper.getAttrDrawable(R.attr.pref_divider_top, activity!!)
        if (dividerTop != null) {
            val layout = view.findViewById<LinearLayout>(R.id.linearRoot)
            layout.showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING
            layout.dividerDrawable = dividerTop
        }

        // From Android O on, the headset-plug subtitle gets an extra sentence and the short-focus
        // option is hidden; the rotate option below is hidden on O only.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val headsetPlug = view.findViewById<CompoundCheckboxPref>(R.id.prefOnHeadsetPlug)
            headsetPlug.textSubTitle.text = headsetPlug.textSubTitle.text.toString() + ". " + ResourceHelper.getString(R.string.pref_headset_plug_oreo)
            val shortFocus = view.findViewById<CompoundCheckboxPref>(R.id.prefShortFocus)
            shortFocus.visibility = View.GONE
        }

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            val disableRotate = view.findViewById<CompoundCheckboxPref>(R.id.prefDisableRotate)
            disableRotate.visibility = View.GONE
        }
        prefUpdates = view.findViewById(R.id.prefCheckUpdates)
        // Outside the Play build, ticking the update checkbox calls checkForUpdates(true);
        // unticking does nothing here.
        if (!app.landaria.player.BuildConfig.GOOGLE_PLAY_VERSION) {
            prefUpdates.setOnClickCompoundPref { _, onSelect ->
                if (onSelect) {
                    getMainActivity()!!.checkForUpdates(true)
                }
            }
        } else {
            prefUpdates.visibility = View.GONE
        }
        // Registered after all views are assigned, because onSharedPreferenceChanged dereferences
        // several lateinit fields.
        App.prefs().registerOnSharedPreferenceChangeListener(this)
        val insetsHelper = getMainActivity()!!.getInsetsHelper()
        if (insetsHelper != null) {
            insetsHelper.applyInsets(view.findViewById<View>(R.id.scrollView), true, true, true, true)
        }
    }

    /**
     * Undoes what initView and onActivityCreated set up, so a destroyed view no longer receives
     * pref changes or colour filters, and the plugin components are detached.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        getMainActivity()?.removeColorFilterListener(this@PrefFragment)
        App.prefs().unregisterOnSharedPreferenceChangeListener(this)
        prefComponents?.forEach { it.onDetach() }
    }

    /**
     * Receives results from both folder choosers, told apart by the request code each was opened
     * with.
     */
    fun onFolderChoose(files: Set<String>, code: Int) {
        when (code) {
            925 -> {
                // A new folder set also resets the library update time to 0, and the database is
                // then dropped because the scanned folders changed.
                App.prefs().edit().putStringSet("scanfolder2", files)
                        .putLong(AbsMainActivity.libraryUpdateTimeKey(), 0).apply()
                updateScanFolderSubTitle(files)
                resetDatabase(false)
            }
            835 -> {
                // Only the first selected path is used as the covers folder.
                val dir = files.elementAt(0)
                saveCoversFolder(dir)
            }
        }
    }

    /**
     * Stores the covers folder and shows it as the subtitle.
     */
    private fun saveCoversFolder(folder: String) {
        App.prefs().edit().putString("folderalbumart", folder).apply()
        prefCoversFolder.setSubTitle(folder)
    }

    /**
     * Shows at most the first three folders, joined by the list's own separator: {/a, /b, /c, /d}
     * gives "/a, /b, /c", and an empty set gives an empty subtitle.
     */
    fun updateScanFolderSubTitle(files: Set<String>) {
        val list = files.toList()
        val bMore = list.size > 3
        val sub = if (bMore) list.subList(0, 3) else list
        // drop the brackets of the list's string form
        prefScanFolder.setSubTitle(sub.toString().substring(1, sub.toString().length - 1))
    }


    /**
     * The subtitle shows the new string, and if average colour is on, that checkbox receives a
     * click before the colour is saved. Writing intColor then triggers onSharedPreferenceChanged,
     * which recolours the activity.
     */
    override fun onColorPicked(color: Int, stringColor: String, selectedPos: Int) {
        prefElementsColor.setSubTitle(stringColor)
        if (App.prefs().getBoolean("averagecolor", true))
            prefAverageColor.onClick(prefAverageColor)

        App.prefs().edit().putString("stringColor", stringColor).putInt("intColor", color).apply()
    }

    /**
     * Cover size and quality only update their subtitles here. Crossfade length and shake
     * sensitivity are also sent to PlayingService. The buffer size goes straight into the BASS
     * config and the track is reloaded, without the saved position that the audio-output change
     * passes.
     */
    override fun onSeekChanged(progress: Int, keyPref: String?, seekPref: CompoundSeekPref?) {
        when (keyPref) {
            "coversize" -> seekPref!!.setSubTitle("${progress}x$progress")
            "coverquality" -> seekPref!!.setSubTitle("$progress%")
            "crossfadelength" -> {
                seekPref!!.setSubTitle(progress.toString() + "ms")
                sendSettingsChanged(keyPref!!, progress)
            }
            "audiobuffersize" -> {
                // The buffer is configured before the reload request is sent, so the new value is
                // in place when the service reloads.
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, progress)
                val i = Intent(activity, PlayingService::class.java)
                i.action = "app.landaria.player.action.reload_track"
                requireActivity().startService(i)
            }
            "sensor_value" -> {
                prefSensitivityShake.setSubTitle(getString(R.string.shake_sensitivity, progress))
                sendSettingsChanged(keyPref!!, progress)
            }
        }
    }

    /**
     * Delivers an int setting to PlayingService as a SettingsChanged intent carrying the key and
     * value as extras; it dereferences activity, so it must only run while attached.
     */
    fun sendSettingsChanged(key: String, value: Int) {
        val i = Intent(activity, PlayingService::class.java)
        i.action = "app.landaria.player.action.SettingsChanged"
        i.putExtra("Landaria.Key", key)
        i.putExtra("Landaria.SettingsValueint", value)
        activity!!.startService(i)
    }

    /**
     * Inflates the developer section and appends it at the end of the given container, after
     * About, unlike the plugin components.
     */
    fun addDevItem(it: ViewGroup) {
        val view = LayoutInflater.from(it.context).inflate(R.layout.pref_dev_item, it, false)
        devItemView = view as CompoundMainPref
        val endTime = App.prefs().getLong("play_nbo_test_bound_end_time", 0)
        // The test checkbox is unchecked once the stored end time has passed, which includes the
        // default 0 when no window was ever set.
        if (System.currentTimeMillis() > endTime) {
            devItemView!!.findViewById<CompoundCheckboxPref>(R.id.checkboxTestEnabled).setChecked(false)
        }
        // Clearing promo and code makes the promo check in initView hide the key item the next
        // time the screen is built; this view only gets its subtitle changed.
        devItemView!!.findViewById<View>(R.id.resetLicenseKey).setOnClickListener {
            securePreferences().putString("promo", "no")
            securePreferences().putString("code", "")
            prefKey.setSubTitle("No key!")
        }
        devItemView!!.findViewById<View>(R.id.resetMarketingDialog).setOnClickListener(ResetMarketingClickListener)
        devItemView!!.findViewById<View>(R.id.prefDebugVk).setOnClickListener(DebugVkClickListener)
        val dayFromInstall = devItemView!!.findViewById<CompoundItemPref>(R.id.prefIncrementDayInstall)
        dayFromInstall.setSubTitle("Day from install: ${InstallTimeHelper.getDayFromFirstOpen(App.prefs(), false)}")
        dayFromInstall.setOnClickListener(IncrementDayClickListener(dayFromInstall))

        it.addView(devItemView)

    }

    /**
     * Keeps the equalizer's unsaved-preset name in the new language. Only when the selected preset
     * position is the unsaved one is its name rewritten with R.string.unsaved, taken from
     * resources built for getLanguage().
     */
    fun updateEncodingPref(pref: SharedPreferences) {
        val locale = Locale(LanguageEncodingHelper.getLanguage())
        val resources = getLocalizedResources(locale)
        val editor = pref.edit()
        if (pref.getInt(EqualizerPresets.presetPositionKey(), 0) == EqualizerPresets.unsavedPresetPosition()) {
            editor.putString(EqualizerPresets.presetNameKey(), resources.getString(R.string.unsaved))
        }
        editor.apply()
    }

    /**
     * Builds a separate Resources from a copy of the current configuration with the desired
     * locale, so the fragment's own resources stay unchanged.
     */
    fun getLocalizedResources(desiredLocale: Locale): Resources {
        val conf = Configuration(resources.configuration)
        conf.locale = desiredLocale
        return Resources(resources.assets, resources.displayMetrics, conf)
    }

    /**
     * Runs ClearCoversCacheAction through applyIoScheduler; bindUntilEvent disposes the
     * subscription when the fragment reaches ON_DESTROY.
     */
    private fun clearCoversCache() {
        Completable.fromAction(ClearCoversCacheAction)
                .applyIoScheduler()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe()
    }

    /**
     * Drops playlist data via DropDatabaseAction through applyIoScheduler, with errors going to
     * subscribeAndLogErrors; unlike clearCoversCache, this is not bound to the fragment lifecycle.
     */
    @SuppressLint("ApplySharedPref")
    fun resetDatabase(scan: Boolean) {
        Completable.fromAction(DropDatabaseAction(scan))
                .applyIoScheduler()
                .subscribeAndLogErrors()
    }

    /**
     * Colours are derived from the main colour only when average colour is on and power saving
     * does not cover colours. For example, averagecolor true with power saving on and powercolors
     * true gives false. The main colour and the activity's colours are then refreshed.
     */
    private fun updateColorPrefs(pref: SharedPreferences) {
        val activity = prefActivity
        AbsMainActivity.setColorsByMainColor(pref.getBoolean("averagecolor", true) && (!activity.isPowerSavingEnabled() || !pref.getBoolean("powercolors", true)))
        AbsMainActivity.setIntColor(false, activity)
        activity.refreshColors()
    }

    /**
     * Enables or disables the VK plugin's broadcast preference; nothing happens when
     * prefComponents is not built yet or no component reports VkPlugin.NAME.
     */
    fun setVkEnabled(enabled: Boolean) {
        val component = prefComponents?.firstOrNull { it.pluginName() == VkPlugin.NAME }
        (component as VkPrefComponent?)?.broadcastPref?.setEnabled(enabled)
    }

    /**
     * Static helpers that read the scan folder, language and encoding settings from App.prefs or
     * the given prefs.
     */
    companion object LanguageEncodingHelper {

        /**
         * Defaults to the root folder "/" when no scan folders were saved.
         */
        fun getScanFolders(): Set<String> {
            return App.prefs().getStringSet("scanfolder2", setOf("/"))!!
        }

        /**
         * A stored value containing " - " yields the part after it, so "Name - xx" gives "xx". A
         * plain value is returned as is, and with no stored value the device language is used.
         */
        fun getLanguage(): String {
            val activeLang = App.prefs().getString("language", null)
            return if (activeLang != null) {
                if (activeLang.contains(" - ")) {
                    activeLang.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                } else
                    activeLang
            } else
                Locale.getDefault().language
        }

        /**
         * Returns the stored encoding title. With none stored it is "Default", unless the language
         * is ru, in which case "Russian - Cp1251" is also saved so later calls read it directly.
         */
        fun getEncodingTitle(pref: SharedPreferences): String {
            var encoding = pref.getString("encoding", null)
            if (encoding == null) {
                encoding = "Default"
                val defaultLang = Locale.getDefault().language
                var lang = pref.getString("language", defaultLang)
                if (lang != null) {
                    if (lang.contains("-")) {
                        lang = lang.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    }

                    if (lang == "ru") {
                        encoding = "Russian - Cp1251"
                        pref.edit().putString("encoding", encoding).apply()
                    }
                }
            }

            return encoding
        }

        /**
         * Returns the charset part of the stored encoding, so "Russian - Cp1251" gives "Cp1251",
         * and a stored value without '-' gives null. With nothing stored, a ru language stores
         * that Russian entry and returns Cp1251, and any other language returns null.
         */
        fun getEncodingCharset(pref: SharedPreferences): String? {
            val enc = pref.getString("encoding", null)
            if (enc == null) {
                val defaultLang = Locale.getDefault().language
                var lang = pref.getString("language", defaultLang)
                if (lang != null) {
                    if (lang.contains("-")) {
                        lang = lang.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    }
                    if (lang == "ru") {
                        pref.edit().putString("encoding", "Russian - Cp1251").apply()
                        return "Cp1251"
                    }
                }
            } else {
                var charset: String? = null
                if (enc.contains("-")) {
                    charset = enc.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                }
                return charset
            }
            return null
        }
    }

}
