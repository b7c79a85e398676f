package app.landaria.player.Apis.models

/**
 * The server requires the installed builds of a theme to be updated.
 */
class UpdateRequiredException(themeId: String) : Exception("Theme $themeId must be updated")
