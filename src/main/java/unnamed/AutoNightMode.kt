package unnamed

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.preference.PreferenceManager
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The auto-night state the night settings follow: null until a light reading has been taken. */
object AutoNightMode {
    @Volatile
    @JvmField
    var nightState: Boolean? = null

    /** Bumped on each change of [nightState], so overrides made for an older state lapse. */
    @Volatile
    @JvmField
    var stateVersion: Int = 0

    @JvmStatic
    fun isAutoNightEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_night_enabled", false)

    @JvmStatic
    fun isNightModeFollow(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("night_mode_follow", false)

    /** The last light-sensor reading in lux; null until one was taken. */
    @Volatile
    @JvmField
    var lastLux: Float? = null

    private var luxListener: SensorEventListener? = null
    private var luxManager: SensorManager? = null

    /** Told (on the sensor's thread) after each light reading that auto night took. */
    @JvmField
    val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    /** What decides night: "lux" (the light sensor, the one this app reads so far), "camera" or "schedule". */
    @JvmStatic
    fun getNightMode(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString("auto_night_mode", "lux") ?: "lux"

    /**
     * Takes a light reading: with auto night on in a lux mode, below auto_night_lux_threshold is
     * night and above it day (at the threshold the state stays); a change bumps [stateVersion].
     */
    @JvmStatic
    fun onLux(context: Context, lux: Float) {
        lastLux = lux
        if (!isAutoNightEnabled(context) || !usesLux(getNightMode(context))) return
        val threshold = PreferenceManager.getDefaultSharedPreferences(context).getInt("auto_night_lux_threshold", 10)
        val dark = if (lux < threshold) true else if (lux > threshold) false else nightState
        if (dark != nightState) {
            nightState = dark
            stateVersion++
        }
    }

    @JvmStatic
    fun usesLux(mode: String): Boolean = mode == "lux"

    /** Keeps [lastLux] and auto night ([onLux]) up to date from the light sensor, once started. */
    @JvmStatic
    @Synchronized
    fun startLightSensor(context: Context) {
        val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (luxListener != null && luxManager === manager) return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                event.values.firstOrNull()?.takeIf { it >= 0f && it.isFinite() }?.let {
                    onLux(context, it)
                    listeners.forEach { listener -> listener() }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        luxListener = listener
        luxManager = manager
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /** Stops what [startLightSensor] started (the service's end). */
    @JvmStatic
    @Synchronized
    fun stopLightSensor(context: Context) {
        val listener = luxListener ?: return
        luxManager?.unregisterListener(listener)
        luxListener = null
        luxManager = null
    }

    /** One light-sensor reading, waiting at most [timeoutMs]; null without a sensor or reading. */
    @JvmStatic
    fun readLightSensor(context: Context, timeoutMs: Long): Float? {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return null
        val values = arrayOfNulls<Float>(1)
        val latch = CountDownLatch(1)
        val listener = SensorValueCapture(values, latch)
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST)
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            manager.unregisterListener(listener)
        }
        return values[0]
    }

    /** Minutes after midnight of the night schedule's start (auto_night_start "HH:MM", 20:00). */
    @JvmStatic
    fun getScheduleStart(context: Context): Int = scheduleMinutes(context, "auto_night_start", 20 * 60)

    /** Minutes after midnight of the night schedule's end (auto_night_end "HH:MM", 07:00). */
    @JvmStatic
    fun getScheduleEnd(context: Context): Int = scheduleMinutes(context, "auto_night_end", 7 * 60)

    private fun scheduleMinutes(context: Context, key: String, default: Int): Int {
        val text = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) ?: return default
        val hours = text.substringBefore(':').trim().toIntOrNull() ?: return default
        val minutes = text.substringAfter(':', "0").trim().toIntOrNull() ?: return default
        return if (hours in 0..23 && minutes in 0..59) hours * 60 + minutes else default
    }

    @JvmStatic
    fun formatMinutes(minutes: Int): String = String.format(Locale.US, "%02d:%02d", minutes / 60 % 24, minutes % 60)
}
