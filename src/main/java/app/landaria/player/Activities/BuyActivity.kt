/*
 * Premium purchase screen. It loads the product's state and shows the price on the buy button, or,
 * when premium is already owned, closes at once through onPurchased. A tap on the button starts
 * the purchase, and success reported by the purchase listener also goes to onPurchased, which
 * records the purchase on the checker before closing the screen. Activity results are forwarded to
 * the checker so it receives the outcome of a purchase it started.
 */
package app.landaria.player.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import app.landaria.player.Apis.models.PriceFormatter
import app.landaria.player.Helpers.GooglePlayPurchaseChecker
import app.landaria.player.R
import app.landaria.player.Utils.ErrorReporter
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

/**
 * The premium purchase screen, which the house ad opens: premium removes the ads. It buys through
 * Google Play's billing as AllInclusiveActivity does.
 */
class BuyActivity : BaseActivity() {
    private lateinit var checker: GooglePlayPurchaseChecker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy)
        val button = findViewById<Button>(R.id.buyPremiumButton)
        checker = GooglePlayPurchaseChecker(this, object : RequestListener<Purchase> {
            override fun onSuccess(result: Purchase) = onPurchased()

            override fun onError(response: Int, e: Exception) = ErrorReporter.report(e)
        }, mapOf(SKU to false))
        button.setOnClickListener { checker.purchase(SKU) }
        // An existing purchase is handled like a fresh one, so the screen closes. Otherwise the
        // button keeps its layout text unless a price with an amount is known.
        checker.loadProducts { products ->
            if (products.isPurchased(SKU)) onPurchased()
            else products.getPrice(SKU)?.takeIf { it.amount != null }?.let {
                button.text = PriceFormatter.decoratePrice(PriceFormatter.formatPrice(it, null))
            }
        }
    }

    private fun onPurchased() {
        // Recorded before PremiumLauncher finishes this activity.
        checker.setPurchased(SKU, true)
        PremiumLauncher.onPurchased(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded after super, so the purchase flow started by checker.purchase receives its
        // result.
        checker.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val SKU = "landaria_premium"
    }
}
