/*
 * Wraps a theme's formatted store price, built from a Checkout SKU's detailed price.
 */
package app.landaria.player.Apis.models

import org.solovyev.android.checkout.Sku

/**
 * A theme's price as the store shows it.
 */
class Price(val text: String)

fun createPrice(sku: Sku, currencyCode: String?): Price = Price(PriceFormatter.formatPrice(sku.detailedPrice, currencyCode))
