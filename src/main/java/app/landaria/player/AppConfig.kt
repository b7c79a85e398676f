package app.landaria.player

/**
 * App-wide run-time flags.
 */
object AppConfig {
    @Volatile
    private var serviceRunning = false

    fun setServiceRunning(running: Boolean) {
        serviceRunning = running
    }

    fun isServiceRunning(): Boolean = serviceRunning
}
