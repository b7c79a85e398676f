/*
 * Turns accelerometer readings into shake callbacks. register reads the sensitivity and attaches
 * to the default accelerometer. onSensorChanged compares each reading's total acceleration, in g,
 * with the threshold and calls onShake at most once a second. unregister detaches only if register
 * succeeded, and updateSensitivity can run again later to pick up a changed setting.
 */
package app.landaria.player.Services

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.landaria.player.App

/**
 * Calls onShake when the phone is shaken, from register (as the service starts) to unregister. The
 * "sensor_value" sensitivity (0-100) sets how hard.
 */
class ShakeSensorHelper(context: Context, private val onShake: () -> Unit) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Acceleration in g that a reading must exceed; 0 until updateSensitivity sets it.
     */
    private var threshold = 0f
    private var lastShake = 0L
    private var registered = false

    fun register() {
        updateSensitivity()
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        // registerListener returns false when it fails, so registered stays false and unregister
        // does nothing; without an accelerometer the line above returns first.
        registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun unregister() {
        if (registered) {
            sensorManager.unregisterListener(this)
            registered = false
        }
    }

    /** More sensitive, lower threshold: from 3.5 g at 0 down to 1.5 g at 100. */
    fun updateSensitivity() {
        // Sensitivity 50, for example, gives 3.5 - 1 = 2.5 g.
        threshold = 3.5f - App.prefs().getInt("sensor_value", 0) / 50f
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        // Vector length over earth gravity, so a phone at rest reads about 1; a reading of (0, 0,
        // 40) m/s² gives about 4.1, above even the default 3.5.
        val force = Math.sqrt((x * x + y * y + z * z).toDouble()) / SensorManager.GRAVITY_EARTH
        // Sensor timestamps are in nanoseconds, so later peaks of one shake within a second are
        // ignored.
        if (force > threshold && event.timestamp - lastShake > 1000000000L) {
            lastShake = event.timestamp
            onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
