/*
 * Starts a Checkout bound to the activity as soon as the checker is made, then loads the Google
 * Play inventory on request and wraps its in-app part in ProductInventory. The map given at
 * construction seeds the purchase states and the SKUs that are always loaded. setPurchased updates
 * both that map and a "purchased_" preference for the SKU. purchase records the SKU in
 * activeProduct and starts the flow, whose result reaches purchaseListener only after the activity
 * passes its result to onActivityResult.
 */
package app.landaria.player.Helpers

import android.app.Activity
import android.content.Intent
import app.landaria.player.App
import io.reactivex.Observable
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener
import org.solovyev.android.checkout.Sku

/**
 * Google Play's in-app products through the Checkout library (App.billing): loads them with their
 * prices and purchases, starts a purchase, and keeps the purchase state of the SKUs it was given.
 */
class GooglePlayPurchaseChecker(
        activity: Activity,
        private val purchaseListener: RequestListener<Purchase>,
        skus: Map<String, Boolean>
) {
    /** The in-app products as Google Play answered, with the purchases that passed verification. */
    class ProductInventory(private val product: Inventory.Product) {
        /**
         * A product that the billing service does not support reads as not purchased.
         */
        fun isPurchased(sku: String) = product.supported && product.isPurchased(sku)

        fun getSku(sku: String): Sku? = product.getSku(sku)

        fun getPrice(sku: String): Sku.Price? = getSku(sku)?.detailedPrice
    }

    private val purchased = HashMap(skus)

    private val checkout = Checkout.forActivity(activity, App.instance.billing).apply { start() }

    /** Loads the given SKUs and those of this checker, with the purchases. */
    fun loadProducts(vararg skus: String, onLoaded: (ProductInventory) -> Unit) {
        val request = Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, (purchased.keys + skus).distinct())
        checkout.loadInventory(request) { products -> onLoaded(ProductInventory(products.get(ProductTypes.IN_APP))) }
    }

    fun checkInapps(skus: List<String>): Observable<ProductInventory> = Observable.create { emitter ->
        loadProducts(*skus.toTypedArray()) {
            emitter.onNext(it)
            emitter.onComplete()
        }
    }

    fun purchase(sku: String) {
        activeProduct = sku
        checkout.startPurchaseFlow(ProductTypes.IN_APP, sku, null, purchaseListener)
    }

    /** Hands the purchase screen's result on to the purchase flow. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = checkout.onActivityResult(requestCode, resultCode, data)

    fun setPurchased(sku: String, isPurchased: Boolean) {
        purchased[sku] = isPurchased
        App.prefs().edit().putBoolean("purchased_$sku", isPurchased).apply()
    }

    companion object {
        /** The SKU whose purchase was started last. */
        var activeProduct: String? = null
    }
}
