/*
 * A var with @JvmField, so Java code reads GOOGLE_PLAY_VERSION as a plain static field and code
 * can change it at run time.
 */
package app.landaria.player

/**
 * The build's flags (a Gradle build writes this class; this Maven build keeps it here): by default
 * the Google Play build, whose store may sell through Google Play; the build for the app's site,
 * which offers the buy link and update checks, sets GOOGLE_PLAY_VERSION false.
 */
object BuildConfig {
    @JvmField
    var GOOGLE_PLAY_VERSION = true
}
