package app.landaria.player.Activities

/**
 * Why a paid theme's licence was not confirmed: a message for the user, or the failure behind it.
 */
class CheckSiteException(message: String?, cause: Throwable?) : Exception(message, cause)
