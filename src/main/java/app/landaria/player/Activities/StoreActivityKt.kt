/*
 * Helpers for the theme store. loadPricesForTheme joins the Google Play in-app inventory with the
 * server monetization settings and decides, for each paid StoreEntryData, whether it is owned or
 * must show a price. When Play does not report it as owned, it falls back to a ThemeLicenseChecker
 * and then to checkSite, the server license check driven by stored activation data. Theme
 * downloads build a URL from a version-code suffix and write to a temporary file that replaces the
 * theme file only on completion. The rest are small utilities: a package receiver, a rounded
 * drawable and language selection from tagged text.
 */
@file:JvmName("StoreActivityKt")

package app.landaria.player.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Xml
import androidx.lifecycle.Lifecycle
import app.landaria.player.AbsMainActivity
import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.getThemeDownloadUrl
import app.landaria.player.Apis.models.Monetization
import app.landaria.player.Apis.models.Price
import app.landaria.player.Apis.models.StoreEntryData
import app.landaria.player.Apis.models.createPrice
import app.landaria.player.Apis.models.getThemeFile
import app.landaria.player.Apis.models.getThemeTempFile
import app.landaria.player.Apis.models.saveThemeInfo
import app.landaria.player.Apis.models.themeInfoFromUrl
import app.landaria.player.App
import app.landaria.player.BuildConfig
import app.landaria.player.Datas.AudioListObservable
import app.landaria.player.Helpers.GooglePlayPurchaseChecker
import app.landaria.player.Helpers.Requests
import app.landaria.player.Helpers.securePreferences
import app.landaria.player.R
import app.landaria.player.Utils.AppVersionUtils
import app.landaria.player.Utils.Async
import app.landaria.player.Utils.Connectivity
import app.landaria.player.Utils.CoverUtils
import app.landaria.player.Utils.ErrorReporter
import app.landaria.player.Utils.ResourceHelper
import app.landaria.player.Utils.RxUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.marketing.dialogs.Utils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParser

/**
 * Results arrive on the main thread through onPurchased or setPrice, once per paid entry in
 * itemsToCheck, and never for other entry types.
 */
fun BaseActivity.loadPricesForTheme(
    themeLicenseCheckers: List<ThemeLicenseChecker>,
    inApps: List<String>,
    itemsToCheck: List<StoreEntryData>,
    onPurchased: (StoreEntryData, Boolean) -> Unit,
    setPrice: (StoreEntryData?, Price?, CheckSiteException?, Monetization?) -> Unit,
    googlePlayPurchaseChecker: GooglePlayPurchaseChecker
) {
    // Every "not owned" outcome goes through here. It first clears the Play purchased flag for the
    // entry's sku. It then moves the shared activeProduct from the entry's first sku to its sku,
    // so later code sees the same product the price refers to.
    fun setPriceInner(storeEntryData: StoreEntryData, price: Price?, e: CheckSiteException, monetization: Monetization?) {
        storeEntryData.sku?.let {
            googlePlayPurchaseChecker.setPurchased(it, false)
        }

        if (GooglePlayPurchaseChecker.activeProduct == storeEntryData.skus.firstOrNull()) {
            GooglePlayPurchaseChecker.activeProduct = storeEntryData.sku
        }

        setPrice(storeEntryData, price, e, monetization)
    }

    // purchased defaults to false, so license-checker successes report ownership without marking
    // the sku as purchased in googlePlayPurchaseChecker.
    fun purchasedInner(storeEntryData: StoreEntryData, purchased: Boolean = false) {
        storeEntryData.sku?.takeIf { purchased }?.let {
            googlePlayPurchaseChecker.setPurchased(it, true)
        }
        onPurchased(storeEntryData, purchased)
    }

    // zip emits only once both sources have produced a value. A Play inventory that takes longer
    // than 20 seconds fails the whole pair and lands in the error branch below.
    Observable
        .zip(
            googlePlayPurchaseChecker.checkInapps(inApps).timeout(20, TimeUnit.SECONDS),
            AudioListObservable.create(Requests.instance.loadMonetization()),
            BiFunction<GooglePlayPurchaseChecker.ProductInventory, Monetization, ProductPair> { t1, t2 ->
                ProductPair(t2, t1)
            }
        )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ products ->
            itemsToCheck.forEachIndexed { _, storeEntryData ->
                if (storeEntryData.type == "paid") {
                    // Runs the non-Play checks in order: a matching license checker first, then
                    // the site check. priceOnFailGooglePlay is carried through so a failed site
                    // check can still show the Play price.
                    fun handleCheckSuccess(priceOnFailGooglePlay: Price?) {
                        fun checkSiteInner() {
                            checkSite(storeEntryData, {
                                purchasedInner(storeEntryData, false)
                            }) { checkSiteException ->
                                setPriceInner(storeEntryData, priceOnFailGooglePlay, checkSiteException, products.monetization)
                            }
                        }

                        // Matching is by StoreEntryData equality. Only the first checker for an
                        // entry is used.
                        val checker = themeLicenseCheckers.firstOrNull {
                            it.entryData == storeEntryData
                        }

                        if (checker != null) {
                            // A checker failure is not final: it falls through to the site check,
                            // whose own failure is what produces the price.
                            checker.setCallbacks({
                                purchasedInner(storeEntryData)
                            }, { _ ->
                                checkSiteInner()
                            })
                            checker.check()
                        } else {
                            checkSiteInner()
                        }
                    }

                    val sku = storeEntryData.sku
                    if (!sku.isNullOrEmpty()) {
                        if (products.inventory.isPurchased(sku)) {
                            // It's purchased
                            googlePlayPurchaseChecker.setPurchased(sku, true)
                            purchasedInner(storeEntryData, true)
                        } else {
                            // It wasn't purchased yet
                            var price: Price? = null

                            // check googleplay
                            if (products.monetization.isGoogleApproved() && BuildConfig.GOOGLE_PLAY_VERSION) {
                                // The Play price is only looked up when the server approves Google
                                // billing and this is a Google Play build. Otherwise price stays
                                // null and the caller receives a null price alongside any site
                                // error.
                                val googlePlaySku = products.inventory.getSku(sku)
                                if (googlePlaySku != null) {
                                    price = createPrice(googlePlaySku, storeEntryData.currencyCode)
                                }
                            }
                            handleCheckSuccess(price)
                        }
                    } else {
                        // Entries without a sku skip Play entirely and rely on the license checker
                        // and site check alone.
                        handleCheckSuccess(null)
                    }
                }
            }
        }, {
            ErrorReporter.report(it)
            // If either source fails, no network check is made. Entries already activated are
            // treated as owned, and the rest get a null price with the original error wrapped.
            itemsToCheck.forEachIndexed { _, storeEntryData ->
                if (storeEntryData.type == "paid") {
                    if (storeEntryData.isActivated) {
                        purchasedInner(storeEntryData)
                    } else {
                        setPriceInner(storeEntryData, null, CheckSiteException(null, it), null)
                    }
                }
            }
        })
}

/**
 * Calls exactly one of onSuccess or onFailure, unless the activity is destroyed before the network
 * check returns.
 */
fun BaseActivity.checkSite(entryData: StoreEntryData, onSuccess: () -> Unit, onFailure: (checkSiteException: CheckSiteException) -> Unit) {
    // Offline, a previously activated entry is trusted without asking the server.
    if (!Connectivity.isOnline() && entryData.isActivated) {
        onSuccess()
        return
    }

    val themeNick = entryData.id

    // Activation data is stored in securePreferences under the entry id plus a fixed suffix per
    // field.
    var activationSuccess: String? = securePreferences().getString(themeNick + AbsMainActivity.activationStatusSuffix)
    var activationBind = securePreferences().getString(themeNick + AbsMainActivity.activationBindSuffix)

    if (TextUtils.isEmpty(activationBind)) {
        // A per-theme bind takes priority. The global "bind" value is used only when the theme has
        // none.
        activationBind = securePreferences().getString("bind")
    }

    // The check proceeds only if the status is "ok" or a bind exists. Otherwise there is nothing
    // to send to the server.
    if (!(activationSuccess == "ok" || !TextUtils.isEmpty(activationBind))) {
        onFailure(CheckSiteException("Theme wasn't activated before by a code or bind", null))
        return
    }

    val theActivationCode = securePreferences().getString(themeNick + AbsMainActivity.activationCodeSuffix)

    // Both values are passed to LandariaApi.checkThemeLicense, and at least one must be present.
    if (theActivationCode == null && activationBind == null) {
        onFailure(CheckSiteException("Theme was activated via code, but code or bind is null", null))
        return
    }

    // The blocking API call runs on the io scheduler. bindUntilEvent drops the result after
    // ON_DESTROY, so neither callback reaches a destroyed activity.
    Async.io(Callable {
        LandariaApi.checkThemeLicense(theActivationCode, entryData.id, activationBind)
    }).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe({
                            if (it) {
                                    onSuccess()
                            } else {
                                // A negative answer from the server clears the stored activation,
                                // so later checks fail early at the status test above.
                                entryData.resetActivation()
                                onFailure(CheckSiteException(ResourceHelper.getString(R.string.code_is_wrong), null))
                            }
                        },
                        {
                            ErrorReporter.report(it)
                            // On a network or server error, an entry that was activated before
                            // keeps working; only unactivated ones fail.
                            if (!entryData.isActivated) {
                                onFailure(CheckSiteException(null, it))
                            } else {
                                onSuccess()
                            }
                        })
}

fun getVersionCodeSuffix(): Int {
    val context = App.instance

    // The first two digits of the version code are dropped. For example, 1200345 becomes "00345",
    // which parses as 345.
    return AppVersionUtils.getVersionCode(context.packageName, context).stripLeadingDigits(2)
}

fun Observable<String>.downloadThemeFromUrl(themeName: String): Observable<Int> {
    // Each emitted string is turned into a download URL for themeName, and the Int stream of that
    // theme's download replaces it.
    return map {
        getThemeDownloadUrl(it, themeName, getVersionCodeSuffix())
    }.flatMap { themeUrl ->
        downloadThemeFile(themeName, themeUrl)
    }
}

fun downloadThemeFile(themeName: String, themeUrl: String): Observable<Int> {
    // The file is downloaded into a temporary file first, so the current theme file stays intact
    // if the download fails midway.
    return RxUtils.throttle(
             CoverUtils.downloadFile(themeUrl, getThemeTempFile(themeName))
                    .doOnComplete {
                        // The theme info is saved before the swap. The old theme file is deleted
                        // before renaming, and a failed rename is thrown inside doOnComplete,
                        // which RxJava delivers to the subscriber as an error.
                        saveThemeInfo(themeName, themeInfoFromUrl(themeUrl))

                        getThemeFile(themeName).delete()

                        if (!getThemeTempFile(themeName).renameTo(getThemeFile(themeName))) {
                            throw IllegalStateException("Unable to move file")
                        }
                    },
            20, TimeUnit.MILLISECONDS
    )
}

/**
 * Values with at most startingFrom digits are returned unchanged; 42 stays 42 for startingFrom 2.
 * Leading zeros left after cutting vanish in toInt.
 */
fun Int.stripLeadingDigits(startingFrom: Int): Int {
    var res = this
    val versionCodeStr = res.toString()
    if (versionCodeStr.isNotEmpty()) {
        if (versionCodeStr.length > startingFrom) {
            res = versionCodeStr.substring(startingFrom, versionCodeStr.length).toInt()
        }
    }
    return res
}

fun registerPackageReceiver(context: Context, onIntent: (packageName: String) -> Unit): BroadcastReceiver {
    val rcv = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // For these broadcasts dataString has the form "package:com.example.app", and the
            // prefix is removed before onIntent is called. Intents without data are ignored.
            var packageName: String? = intent.dataString
            if (!TextUtils.isEmpty(packageName)) {
                if (packageName!!.startsWith("package:")) {
                    packageName = packageName.substring("package:".length)
                }
                onIntent(packageName)
            }
        }
    }

    val intentFilter = IntentFilter()
    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
    intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
    // The "package" data scheme is required, since package broadcasts carry a package: URI and
    // would not match a filter without it.
    intentFilter.addDataScheme("package")

    // The returned receiver stays registered until the caller unregisters it with the same
    // context.
    context.registerReceiver(rcv, intentFilter)

    return rcv
}

fun createRoundedDrawable(color: Int, radius: Float): Drawable =
    GradientDrawable().also { it.setColor(color); it.cornerRadius = radius }

/**
 * Returns the text for [lang]; on any parse error the string is returned unchanged.
 */
fun String.extractRightLanguage(lang: String): String {
    // Wrapping the string in a root element turns several sibling language tags into one
    // well-formed document. Plain text without tags parses too.
    val xmlRaw = "<root>$this</root>"

    // Searches the original string, not xmlRaw. A missing closing tag makes indexOf return -1, and
    // substring then throws into the outer catch.
    fun extract(str: String): String? {
        val start = indexOf("<$str>")
        if (start < 0) {
            return null
        }
        // the text starts after the opening tag, the code and its two brackets
        return substring(start + str.length + 2, indexOf("</$str>"))
    }

    val xmlParserSource = try {
        xmlRaw.byteInputStream()
    } catch (e: Exception) {
        ErrorReporter.report(e)
        return this
    }

    return try {
        xmlParserSource.use {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(it, null)
            parser.nextTag()
            val rootTags = hashSetOf<String>()

            parser.require(XmlPullParser.START_TAG, null, "root")
            while (true) {
                val eventType = parser.next()
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break
                }

                // Depth 2 means direct children of root, so tags nested inside a language block
                // are never taken as language codes.
                if (parser.depth == 2 && eventType == XmlPullParser.START_TAG) {
                    val name = parser.name

                    // An exact match returns immediately with the raw inner text, including any
                    // nested markup. For "<en>Hi</en><de>Hallo</de>" and "de", this returns
                    // "Hallo".
                    if (name == lang) {
                        return extract(lang) ?: this
                    }

                    rootTags.add(name)
                }
            }

            if (rootTags.isNotEmpty()) {
                // Without an exact match, Utils.findBestLanguage picks one of the collected codes.
                // For the example above with "fr", it chooses between en and de.
                return extract(Utils.findBestLanguage(lang, rootTags.toList())) ?: this
            }

            // A string with no language tags at all comes back unchanged.
            this
        }
    } catch (e: Exception) {
        ErrorReporter.report(e)
        this
    }
}
