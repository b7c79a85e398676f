/*
 * Formats store prices, wraps them in the buy-button text, and reads the version codes of
 * installed packages, all through the App singleton's resources.
 */
package app.landaria.player.Apis.models

import app.landaria.player.App
import app.landaria.player.R
import app.landaria.player.Utils.AppVersionUtils
import java.util.Currency
import java.text.NumberFormat
import org.solovyev.android.checkout.Sku

object PriceFormatter {
    /** The amount of [price] in its currency, or in [currencyCode] where one is given. */
    fun formatPrice(price: Sku.Price, currencyCode: String?): String {
        val format = NumberFormat.getCurrencyInstance()
        // The given code overrides the SKU's own currency; a code that Currency doesn't know makes
        // getInstance throw IllegalArgumentException.
        format.currency = Currency.getInstance(currencyCode ?: price.currency)
        // The amount is in millionths of a unit, so 1990000 becomes 1.99 before it is formatted.
        return format.format(price.amount / 1_000_000.0)
    }

    /** The price as the buy button shows it. */
    fun decoratePrice(price: String): String = App.instance.getString(R.string.buy_for_price, price)

    /** The version code of an installed package, 0 when it is not installed. */
    fun versionCodeOf(packageName: String): Int = AppVersionUtils.getVersionCode(packageName, App.instance)
}
