/*
 * Holds the server's flag for selling themes through Google Play, off unless given.
 */
package app.landaria.player.Apis.models

/**
 * The server's monetization settings: whether themes may be sold through Google Play.
 */
class Monetization(private val googleApproved: Boolean = false) {
    fun isGoogleApproved() = googleApproved
}
