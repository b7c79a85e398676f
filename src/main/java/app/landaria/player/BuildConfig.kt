package app.landaria.player

/**
 * The build's flags (a Gradle build writes this class; this Maven build keeps it here): this is the
 * Google Play build, whose store may sell through Google Play.
 */
object BuildConfig {
    const val GOOGLE_PLAY_VERSION = true
}
