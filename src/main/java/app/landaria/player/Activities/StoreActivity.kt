/*
 * Theme store screen. On creation it registers for package changes and requests the theme list;
 * showThemes then builds one ThemeRow per theme, checks which rows need an update, and starts
 * loading prices and licences for paid themes. ThemeRow holds all the state the list shows, and
 * every change to a row is followed by notifyDataSetChanged so that ThemesAdapter redraws from
 * rows. Purchases come back through purchaseListener, since activity results are forwarded to
 * googlePlayPurchaseChecker. Downloads write their progress into the row, and the package receiver
 * is unregistered in onDestroy.
 */
package app.landaria.player.Activities

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.landaria.player.Apis.models.PriceFormatter
import app.landaria.player.Apis.models.StoreEntryData
import app.landaria.player.Fragments.PrefFragment
import app.landaria.player.Helpers.GooglePlayPurchaseChecker
import app.landaria.player.Helpers.Requests
import app.landaria.player.R
import app.landaria.player.Utils.ErrorReporter
import app.landaria.player.Utils.Messages
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

/**
 * The theme store: the server's themes with their descriptions in the user's language, their prices or
 * purchase state, a mark on those with an update, the download of a theme's file, and the all-inclusive
 * offer.
 */
class StoreActivity : BaseActivity() {

    /** A theme as the list shows it. */
    private class ThemeRow(val entry: StoreEntryData) {
        /**
         * Free themes count as owned from the start; paid ones only once a purchase or licence is
         * confirmed.
         */
        var owned = entry.type != "paid"
        var price: String? = null
        var needUpdate = false
        /**
         * Last value reported by the running download, or null when none runs; a non-null value
         * disables the row's button.
         */
        var progress: Int? = null
    }

    private val apkUrlsHolder = ApkUrlsHolder()
    private lateinit var googlePlayPurchaseChecker: GooglePlayPurchaseChecker
    private lateinit var packageReceiver: BroadcastReceiver
    private lateinit var status: TextView
    /**
     * Replaced as a whole by showThemes and empty until the theme list arrives, so the list shows
     * nothing before then.
     */
    private var rows = listOf<ThemeRow>()
    private val adapter = ThemesAdapter()

    private val purchaseListener = object : RequestListener<Purchase> {
        override fun onSuccess(result: Purchase) {
            googlePlayPurchaseChecker.setPurchased(result.sku, true)
            // Every row whose entry lists the bought SKU becomes owned, so one SKU can mark
            // several rows.
            rows.filter { result.sku in it.entry.skus }.forEach { it.owned = true }
            adapter.notifyDataSetChanged()
        }

        override fun onError(response: Int, e: Exception) {
            ErrorReporter.report(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        status = findViewById(R.id.storeStatus)
        findViewById<ListView>(R.id.themesList).adapter = adapter
        findViewById<View>(R.id.allInclusiveButton).setOnClickListener {
            startActivity(Intent(this, AllInclusiveActivity::class.java))
        }
        googlePlayPurchaseChecker = GooglePlayPurchaseChecker(this, purchaseListener, emptyMap())
        // A theme's package was installed or removed: check its update again
        packageReceiver = registerPackageReceiver(this) { packageName ->
            rows.filter { packageName in it.entry.packageNames }.forEach { row ->
                row.needUpdate = apkUrlsHolder.checkNeedUpdate(row.entry, this) { setNeedUpdate(row) }
            }
            // Redraws once, after all matching rows are rechecked. checkNeedUpdate's callback may
            // still mark a row later through setNeedUpdate.
            adapter.notifyDataSetChanged()
        }

        // The request ends at ON_DESTROY. On failure the status text shows the load error and
        // stays visible.
        Requests.instance.loadThemes()
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(::showThemes) {
                    ErrorReporter.report(it)
                    status.setText(R.string.store_load_failed)
                }
    }

    private fun showThemes(themes: List<StoreEntryData>) {
        // Rows are rebuilt from scratch, so ownership, price, update and progress state is not
        // carried over from earlier rows.
        rows = themes.map { ThemeRow(it) }
        status.visibility = View.GONE
        // needUpdate takes checkNeedUpdate's immediate answer; the callback can still set it to
        // true later.
        rows.forEach { row -> row.needUpdate = apkUrlsHolder.checkNeedUpdate(row.entry, this) { setNeedUpdate(row) } }
        val paid = themes.filter { it.type == "paid" }
        // Licence checkers are made only for paid themes with at least one installed package,
        // while every paid SKU is passed for price loading. The first callback marks an entry's
        // row owned; the second shows the price text, or the error's message when no price came.
        loadPricesForTheme(
                paid.filter { theme -> theme.packageNames.any { isInstalled(it) } }.map { ThemeLicenseChecker(this, it) },
                paid.mapNotNull { it.sku },
                themes,
                { entry, _ -> rowOf(entry).owned = true; adapter.notifyDataSetChanged() },
                { entry, price, e, _ ->
                    entry?.let { rowOf(it).price = price?.text ?: e?.message }
                    // A null entry changes no row but still triggers a redraw.
                    adapter.notifyDataSetChanged()
                },
                googlePlayPurchaseChecker)
        // Redraws now, so the rows appear before any price or licence answer arrives.
        adapter.notifyDataSetChanged()
    }

    private fun setNeedUpdate(row: ThemeRow) {
        row.needUpdate = true
        adapter.notifyDataSetChanged()
    }

    /**
     * The entry must be one of the current rows, compared with ==; first throws
     * NoSuchElementException otherwise.
     */
    private fun rowOf(entry: StoreEntryData) = rows.first { it.entry == entry }

    /**
     * A version code of 0 counts as not installed.
     */
    private fun isInstalled(packageName: String) = PriceFormatter.versionCodeOf(packageName) != 0

    private fun download(row: ThemeRow) {
        // Progress is set to 0 before the request, so the button is disabled at once and a second
        // tap cannot start another download.
        row.progress = 0
        adapter.notifyDataSetChanged()
        apkUrlsHolder.getApkUrlTask()
                .downloadThemeFromUrl(row.entry.id)
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    // Each emitted value replaces the row's progress.
                    row.progress = it
                    adapter.notifyDataSetChanged()
                }, {
                    ErrorReporter.report(it)
                    // On error the progress is cleared, which enables the button again, and
                    // needUpdate is left as it was.
                    row.progress = null
                    adapter.notifyDataSetChanged()
                    Messages.show(R.string.theme_download_failed)
                }, {
                    row.progress = null
                    // Completion clears the update mark along with the progress.
                    row.needUpdate = false
                    adapter.notifyDataSetChanged()
                    Messages.show(R.string.theme_downloaded)
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        googlePlayPurchaseChecker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(packageReceiver)
        super.onDestroy()
    }

    private inner class ThemesAdapter : BaseAdapter() {
        override fun getCount() = rows.size

        override fun getItem(position: Int) = rows[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views are reused, but every text, the visibility and the click listener are
            // set again, so no state carries over from another row.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_store_theme, parent, false)
            val row = rows[position]
            view.findViewById<TextView>(R.id.themeTitle).text = row.entry.title
            view.findViewById<TextView>(R.id.themeDescription).text =
                    row.entry.description.extractRightLanguage(PrefFragment.getLanguage())
            // Precedence runs from a running download, to free, to owned, to the price. For
            // example, an owned paid theme at progress 40 shows the downloading text rather than
            // "purchased", and an unknown price shows an empty text.
            view.findViewById<TextView>(R.id.themePrice).text = when {
                row.progress != null -> getString(R.string.theme_downloading, row.progress)
                row.entry.type != "paid" -> getString(R.string.theme_free)
                row.owned -> getString(R.string.theme_purchased)
                else -> row.price.orEmpty()
            }
            val badge = view.findViewById<TextView>(R.id.themeBadge)
            badge.visibility = if (row.needUpdate) View.VISIBLE else View.GONE
            // The corner radius is 8 dp, turned into pixels by the screen density.
            badge.background = createRoundedDrawable(BADGE_COLOR, resources.displayMetrics.density * 8)
            val button = view.findViewById<Button>(R.id.themeButton)
            // Disabled while a download runs.
            button.isEnabled = row.progress == null
            if (row.owned) {
                button.setText(R.string.theme_download)
                button.setOnClickListener { download(row) }
            } else {
                button.setText(R.string.theme_buy)
                // A paid theme without a SKU gets a button that does nothing when tapped.
                button.setOnClickListener { row.entry.sku?.let { googlePlayPurchaseChecker.purchase(it) } }
            }
            return view
        }
    }

    companion object {
        private val BADGE_COLOR = Color.rgb(0xE6, 0x51, 0x00)

        /**
         * Theme builds carry, after the two leading digits of their version code, the version of the
         * player that they need (as the player's own version code does); a newer one is not supported.
         */
        fun isVersionSupported(packageName: String, versionCode: Int): Boolean =
                versionCode.stripLeadingDigits(2) <= getVersionCodeSuffix()
    }
}
