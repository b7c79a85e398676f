/*
 * Shows the purchase screen for the "landaria_all_inclusive" product, displays its price and opens
 * premium once the product is owned. onCreate must create googlePlayPurchaseChecker before the buy
 * button or the product load can use it. Either a loaded product list that already shows the
 * purchase or a successful purchase in purchaseListener marks the product purchased and calls
 * PremiumLauncher.onPurchased. onActivityResult hands activity results back to the same checker.
 */
package app.landaria.player.Activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import app.landaria.player.App
import app.landaria.player.R
import app.landaria.player.Apis.models.PriceFormatter
import app.landaria.player.Helpers.Analytics.AnalyticEvents
import app.landaria.player.Helpers.GooglePlayPurchaseChecker
import app.landaria.player.Helpers.Logger
import app.landaria.player.Utils.ErrorReporter

import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

class AllInclusiveActivity : BaseActivity() {
    lateinit var textPrice: TextView

    lateinit var googlePlayPurchaseChecker: GooglePlayPurchaseChecker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_all_inclusive)
        // Html.fromHtml turns the markup in the string resource into styled text.
        findViewById<TextView>(R.id.answerInTwentyFourHours).text = Html.fromHtml(getString(R.string.buy_activity_mailto))
        textPrice = findViewById(R.id.priceTextView)

        // purchaseListener is a property initialised when the activity is constructed, so it is
        // already set here even though it is declared below onCreate; the map starts the product
        // as not purchased.
        googlePlayPurchaseChecker = GooglePlayPurchaseChecker(this, purchaseListener, mapOf("landaria_all_inclusive" to false))

        findViewById<View>(R.id.buttonBuyLinearLayout).setOnClickListener {
            App.analytics.logEvent(AnalyticEvents.Purchases.allInclusiveClicked())
            googlePlayPurchaseChecker.purchase("landaria_all_inclusive")
        }

        // The callback checks only the all-inclusive product, whatever key is passed to
        // loadProducts.
        googlePlayPurchaseChecker.loadProducts("landaria_premium") { products ->
            Logger.log("all_incl: products are loaded, amount = ${products.getPrice("landaria_all_inclusive")?.amount}")
            if (products.isPurchased("landaria_all_inclusive")) {
                googlePlayPurchaseChecker.setPurchased("landaria_all_inclusive", true)
                PremiumLauncher.onPurchased(this)
            } else {
                googlePlayPurchaseChecker.setPurchased("landaria_all_inclusive", false)

                val product = products.getPrice("landaria_all_inclusive")
                // If no amount is available, textPrice keeps whatever text the layout gave it.
                if (product?.amount != null) {
                    textPrice.text = PriceFormatter.decoratePrice(PriceFormatter.formatPrice(product, null))
                }
            }
        }

    }

    /**
     * Forwarding lets the checker complete a purchase flow it started; googlePlayPurchaseChecker
     * is always set by then because onCreate runs first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        googlePlayPurchaseChecker.onActivityResult(requestCode, resultCode, data)
    }

    private val purchaseListener = object : RequestListener<Purchase> {
        override fun onSuccess(result: Purchase) {
            // Successful purchases of any other product are ignored.
            if (result.sku == "landaria_all_inclusive") {
                googlePlayPurchaseChecker.setPurchased(result.sku, true)
                PremiumLauncher.onPurchased(this@AllInclusiveActivity)
            }
        }

        // Errors are only reported, and the screen stays unchanged.
        override fun onError(response: Int, e: Exception) {
            ErrorReporter.report(e)
        }
    }

}
