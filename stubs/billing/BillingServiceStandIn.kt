// Stand-in for Google Play's billing service (com.android.vending's InAppBillingService, API 3), which
// this machine lacks; the start and the tests bind it in Google Play's place. It lists the products of
// [prices] (amounts in micros, US dollars) and answers unpaid: it takes no payment, and holds a purchase
// only when a test's own call to setPurchased gives one, signed by that test.
package stubs.billing

import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject

class BillingServiceStandIn : IInAppBillingService.Stub() {
    private val prices = mapOf("landaria_all_inclusive" to 4_990_000L, "landaria_premium" to 2_990_000L, "landaria_theme_neon" to 990_000L)
    private val purchases = LinkedHashMap<String, Pair<String, String>>()

    /** The SKUs whose purchase the app asked for. */
    val purchaseRequests = ArrayList<String>()

    fun setPurchased(sku: String, sign: (data: String) -> String) {
        val data = JSONObject().put("orderId", "order-$sku").put("packageName", "app.landaria.player").put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token-$sku")
                .toString()
        purchases[sku] = data to sign(data)
    }

    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?) = OK

    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?, extraParams: Bundle?) = OK

    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle): Bundle {
        val details = skusBundle.getStringArrayList("ITEM_ID_LIST").orEmpty().filter { it in prices }.map { sku ->
            val micros = prices.getValue(sku)
            JSONObject().put("productId", sku).put("type", type).put("price", "$" + "%.2f".format(micros / 1_000_000.0))
                    .put("price_amount_micros", micros).put("price_currency_code", "USD")
                    .put("title", sku).put("description", sku).toString()
        }
        return Bundle().apply {
            putInt("RESPONSE_CODE", OK)
            putStringArrayList("DETAILS_LIST", ArrayList(details))
        }
    }

    /**
     * Only the inapp type lists purchases here; for subs the lists are always empty, whereas
     * Google Play also lists owned subscriptions.
     */
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?) = Bundle().apply {
        val owned = if (type == "inapp") purchases else emptyMap()
        putInt("RESPONSE_CODE", OK)
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(owned.keys))
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.values.map { it.first }))
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.values.map { it.second }))
    }

    /** No payment can be made here: the purchase is refused as unavailable. */
    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String, type: String?, developerPayload: String?): Bundle {
        purchaseRequests.add(sku)
        return unavailable()
    }

    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String, type: String?, developerPayload: String?, extraParams: Bundle?) =
            getBuyIntent(apiVersion, packageName, sku, type, developerPayload)

    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, oldSkus: MutableList<String>?, newSku: String, type: String?, developerPayload: String?) =
            getBuyIntent(apiVersion, packageName, newSku, type, developerPayload)

    /**
     * Consuming always answers BILLING_UNAVAILABLE here and the purchase stays owned, whereas
     * Google Play consumes it and answers 0.
     */
    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?) = BILLING_UNAVAILABLE

    override fun stub(apiVersion: Int, packageName: String?, type: String?) = BILLING_UNAVAILABLE

    /**
     * History is always refused as unavailable here, whereas Google Play answers with the past
     * purchases.
     */
    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?, extraParams: Bundle?) =
            unavailable()

    private fun unavailable() = Bundle().apply { putInt("RESPONSE_CODE", BILLING_UNAVAILABLE) }

    companion object {
        private const val OK = 0
        private const val BILLING_UNAVAILABLE = 3
    }
}
