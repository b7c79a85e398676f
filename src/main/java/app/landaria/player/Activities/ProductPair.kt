package app.landaria.player.Activities

import app.landaria.player.Apis.models.Monetization
import app.landaria.player.Helpers.GooglePlayPurchaseChecker

/**
 * The server's monetization settings with Google Play's products, loaded together for the store.
 */
class ProductPair(val monetization: Monetization, val inventory: GooglePlayPurchaseChecker.ProductInventory)
