/*
 * Holds the playing service's running flag and a configuration read on first use from a raw JSON
 * resource; settings() and remoteConfig() return the same object.
 */
package app.landaria.player

import org.json.JSONObject

/**
 * App-wide run-time flags.
 */
object AppConfig {
    /**
     * Volatile, so a write from the service is seen by reads on other threads.
     */
    @Volatile
    private var serviceRunning = false

    fun setServiceRunning(running: Boolean) {
        serviceRunning = running
    }

    fun isServiceRunning(): Boolean = serviceRunning

    /**
     * The remote configuration. No configuration service is reached here: its values are the
     * defaults that ship with the app (res/raw/remote_config_defaults.json).
     */
    class RemoteConfig(private val values: JSONObject) {
        /**
         * The opt getters give 0, false or an empty string when a key is missing.
         */
        fun getLong(key: String) = values.optLong(key)

        fun getBoolean(key: String) = values.optBoolean(key)

        fun getString(key: String): String = values.optString(key)

        fun isEnabled(key: String) = getBoolean(key)
    }

    private val remoteConfig by lazy {
        RemoteConfig(JSONObject(App.instance.resources.openRawResource(R.raw.remote_config_defaults).reader().readText()))
    }

    fun remoteConfig() = remoteConfig

    /** The app's switches, which come with the configuration. */
    fun settings() = remoteConfig
}
