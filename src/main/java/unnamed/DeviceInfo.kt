/*
 * Turns a snapshot of camera capabilities, device status and stream settings into one JSON string
 * for the client. toJson writes a cameras array from the captured CameraStatus list, then battery,
 * Wi-Fi and temperature, then a settings object. Its nightMode part mixes the captured
 * StreamSettings with live reads of preferences, AutoNightMode, NightLightMeter and the camera
 * service. Reads of NightLightMeter fields are done under its lock. In lux-based auto-night modes,
 * building the JSON starts the light sensor and can store a fresh reading in
 * AutoNightMode.lastLux.
 */
package unnamed

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import org.json.JSONArray
import unnamed.CameraRecordingUtils.Companion.getCameraNightMode
import unnamed.CameraRecordingUtils.Companion.getNightTorchMode
import unnamed.CameraRecordingUtils.Companion.isNightGrayscale
import unnamed.CameraRecordingUtils.Companion.isNightGrayscaleFollow
import unnamed.CameraRecordingUtils.Companion.isNightMode
import unnamed.CameraRecordingUtils.Companion.isNightModeActive
import unnamed.CameraRecordingUtils.Companion.nightModeSuppressed
import unnamed.CameraRecordingUtils.Companion.nightOverrideOrNull
import unnamed.CameraRecordingUtils.Companion.torchOverrideOrNull
import org.json.JSONObject
import java.util.Locale

/**
 * Device-info snapshot serialized to JSON for the client.
 */
internal data class DeviceInfo(
    private val context: StreamingService,
    private val cameras: List<CameraStatus>,
    private val batteryPercent: Int,
    private val wifiStrength: Int,
    private val temperatureC: Double?,
    private val settings: StreamSettings,
    private val perCameraSettings: LinkedHashMap<String, Map<String, String>>,
) {
    /**
     * Returns the compact string form; the result depends on shared state at call time, so two
     * calls on the same instance can differ.
     */
    fun toJson(): String {

        val json = JSONObject()
        // cameras
            val camerasArr = JSONArray()
            // One object per camera, in list order; an empty list gives an empty cameras array.
            cameras.forEach { cam ->
                val c = JSONObject()
                c.put("id", cam.id)
                c.put("facing", cam.facing)
                c.put("label", cam.label)
                c.put("hasFlash", cam.hasFlash)

                val night = JSONObject()
                night.put("available", cam.nightAvailable)
                night.put("manual", cam.nightManual)
                // Missing night ranges are written as JSONObject.NULL so the key stays present as
                // JSON null; putting a plain null would remove the key instead.
                night.put("exposureMinMs", cam.nightExposureMinMs ?: JSONObject.NULL)
                night.put("exposureMaxMs", cam.nightExposureMaxMs ?: JSONObject.NULL)
                night.put("isoMin", cam.nightIsoMin ?: JSONObject.NULL)
                night.put("isoMax", cam.nightIsoMax ?: JSONObject.NULL)
                c.put("nightMode", night)
                c.put("sensorOrientation", cam.sensorOrientation)

                val focus = JSONObject()
                focus.put("manual", cam.focusManual)
                focus.put("lock", cam.focusLock)
                focus.put("minDistance", cam.focusMinDistance ?: JSONObject.NULL)
                c.put("focus", focus)

                // Zoom range, written as strings with one decimal
                try {
                    val zoom = JSONObject()
                    try {
                        // Formatted with Locale.US so the separator is always a dot, and sent as a
                        // string: a zoomMin of 10.0 becomes "10.0", not a number. A null zoomMin
                        // becomes JSON null.
                        zoom.put("min", cam.zoomMin?.let { String.format(java.util.Locale.US, "%.1f", it) } ?: JSONObject.NULL)
                    } catch (_: Exception) {
                        // If formatting or putting fails, the key is still written as null so
                        // clients see both min and max.
                        try { zoom.put("min", JSONObject.NULL) } catch (_: Exception) {}
                    }
                    try {
                        zoom.put("max", cam.zoomMax?.let { String.format(java.util.Locale.US, "%.1f", it) } ?: JSONObject.NULL)
                    } catch (_: Exception) {
                        try { zoom.put("max", JSONObject.NULL) } catch (_: Exception) {}
                    }
                    // Only a failure here drops the zoom key; failures in min or max are absorbed
                    // by the inner handlers.
                    c.put("zoom", zoom)
                } catch (_: Exception) {
                    // Leave out zoom on failure
                }

                val sizes = JSONArray()
                // Each size becomes {w, h, bitrateKbps: {h264, mjpeg}}; a camera without sizes
                // gets an empty array.
                cam.sizes.forEach { s ->
                    val so = JSONObject()
                    so.put("w", s.w)
                    so.put("h", s.h)
                    val br = JSONObject()
                    br.put("h264", s.bitrateKbps.h264)
                    br.put("mjpeg", s.bitrateKbps.mjpeg)
                    so.put("bitrateKbps", br)
                    sizes.put(so)
                }
                c.put("sizes", sizes)
                // Per-lens settings, keyed by camera id
                perCameraSettings[cam.id]?.let { lensSettings ->
                    if (lensSettings.isNotEmpty()) {
                        // Reached only when perCameraSettings has a non-empty map for this camera
                        // id; otherwise lensSettings is left out rather than written empty. Values
                        // stay strings.
                        val lensJson = JSONObject()
                        lensSettings.forEach { (key, value) -> lensJson.put(key, value) }
                        c.put("lensSettings", lensJson)
                    }
                }
                camerasArr.put(c)
            }
            json.put("cameras", camerasArr)

            // status
            json.put("batteryPercent", batteryPercent)
            json.put("wifiStrength", wifiStrength)
            // An unknown temperature is sent as JSON null, keeping the key.
            json.put("temperatureC", temperatureC ?: JSONObject.NULL)

            // settings
            val st = JSONObject()
            // Most settings keys copy StreamSettings fields one to one; nightMode, osd and
            // streamBitrateKbps are nested objects.
            st.put("cameraId", settings.cameraId)
            st.put("resolution", settings.resolution)
            st.put("streamRes", settings.streamRes)
            st.put("fps", settings.fps)
            st.put("torch", settings.torch)
            st.put("deviceHasFlash", settings.deviceHasFlash)
            st.put("audioGain", settings.audioGain)
            st.put("snapshotRes", settings.snapshotRes)
            st.put("motionDetectionEnabled", settings.motionDetectionEnabled)
            st.put("notifyOnMotion", settings.notifyOnMotion)
            st.put("motionSensitivity", settings.motionSensitivity)
            st.put("motionRecordStopDelay", settings.motionRecordStopDelay)
            st.put("recordingMode", settings.recordingMode)
            st.put("recordingSegmentMinutes", settings.recordingSegmentMinutes)
            st.put("recordingStorageLimitPercent", settings.recordingStorageLimitPercent)
            st.put("onvifEnabled", settings.onvifEnabled)
            st.put("rtspEnabled", settings.rtspEnabled)
            st.put("rtspAudio", settings.rtspAudio)
            st.put("rtspSubSize", settings.rtspSubSize)
            st.put("rtspSubFps", settings.rtspSubFps)
            st.put("rtspSubBitrate", settings.rtspSubBitrate)
            st.put("streamBitrate", settings.streamBitrate)
            st.put("streamBitrateMode", settings.streamBitrateMode)
            st.put("streamKeyframeInterval", settings.streamKeyframeInterval)
            st.put("streamDenoise", settings.streamDenoise)
            st.put("effectiveResolution", settings.effectiveResolution)
            val night = JSONObject()
            night.put("enabled", settings.nightMode)
            night.put("liveVideo", settings.nightLiveVideo)
            // Raw torch override, or JSON null when none is set.
            night.put("nightSightOverride", torchOverrideOrNull(context) ?: JSONObject.NULL)
            // Desired night-sight mode: the manual override when set, otherwise the preference.
            night.put("nightSightDesired", torchOverrideOrNull(context) ?: isNightMode(context))
            night.put("active", isNightModeActive(context))
            // flashPaused reports the shared nightModeSuppressed flag, not a settings field.
            night.put("flashPaused", nightModeSuppressed)
            night.put("grayscale", settings.nightGrayscale)
            // Desired grayscale: while grayscale follow and auto night are on and the night state is known,
            // the override when set, otherwise the night state; else the preference.
            val grayscaleFollow = isNightGrayscaleFollow(context)
            val autoNightEnabled = AutoNightMode.isAutoNightEnabled(context)
            val nightState = AutoNightMode.nightState
            val grayscaleOverride = nightOverrideOrNull(grayscaleFollow, autoNightEnabled, nightState)
            val grayscalePref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("night_grayscale", false)
            // Trace: with follow and auto night on and nightState true, a null override gives true
            // and an override of false gives false; if follow is off, auto night is off or
            // nightState is null, the night_grayscale preference (default false) is used.
            night.put("grayscaleDesired", if (grayscaleFollow && autoNightEnabled && nightState != null) (grayscaleOverride ?: nightState) else grayscalePref)
            night.put("grayscaleFollow", isNightGrayscaleFollow(context))
            // Same value as grayscaleOverride, computed again from fresh reads; null is sent as
            // JSON null.
            night.put("grayscaleOverride", nightOverrideOrNull(isNightGrayscaleFollow(context), AutoNightMode.isAutoNightEnabled(context), AutoNightMode.nightState) ?: JSONObject.NULL)
            // True when grayscale is selected or live video is on.
            night.put("grayscaleEffective", isNightGrayscale(context) || settings.nightLiveVideo)
            night.put("torchMode", getNightTorchMode(context))
            night.put("available", settings.nightModeSupported)
            night.put("manual", settings.nightManualSupported)
            night.put("exposureMinMs", settings.nightExposureMinMs ?: JSONObject.NULL)
            night.put("exposureMaxMs", settings.nightExposureMaxMs ?: JSONObject.NULL)
            night.put("exposureMs", settings.nightExposureMs ?: JSONObject.NULL)
            night.put("isoMin", settings.nightIsoMin ?: JSONObject.NULL)
            night.put("isoMax", settings.nightIsoMax ?: JSONObject.NULL)
            night.put("iso", settings.nightIso ?: JSONObject.NULL)
            night.put("auto", settings.nightAuto)
            night.put("autoMode", settings.nightAutoMode)
            night.put("autoSwitching", settings.nightAutoSwitching)
            // JSON null while nightState is null.
            night.put("autoDark", AutoNightMode.nightState ?: JSONObject.NULL)
            night.put("autoOffsetMinutes", settings.nightAutoOffsetMinutes)
            night.put("autoLocationGranted", settings.nightAutoLocationGranted)
        night.put("autoLocationAcquiring", settings.nightAutoLocationAcquiring)
            night.put("autoLuxThreshold", settings.nightAutoLuxThreshold)
            night.put("autoLuxAvailable", settings.nightAutoLuxAvailable)
            val autoLux = if (AutoNightMode.usesLux(AutoNightMode.getNightMode(context))) {
                // In lux modes, start the light sensor and use the cached reading,
                // or read the sensor once when nothing is cached yet.
                AutoNightMode.startLightSensor(context)
                // A cached lastLux wins; otherwise the sensor is read once and only a non-null
                // reading is stored back. In non-lux modes autoLux is null.
                AutoNightMode.lastLux ?: AutoNightMode.readLightSensor(context, 500L)?.also { AutoNightMode.lastLux = it }
            } else null
            night.put("autoLux", autoLux ?: JSONObject.NULL)
            night.put("autoStart", settings.nightAutoStart ?: JSONObject.NULL)
            night.put("autoEnd", settings.nightAutoEnd ?: JSONObject.NULL)
            night.put("autoFlash", settings.nightAutoFlash)
            night.put("autoFlashSeconds", settings.nightAutoFlashSeconds)
            // Schedule start and end are read through AutoNightMode and formatted by
            // formatMinutes.
            night.put("autoScheduleStart", AutoNightMode.formatMinutes(AutoNightMode.getScheduleStart(context)))
            night.put("autoScheduleEnd", AutoNightMode.formatMinutes(AutoNightMode.getScheduleEnd(context)))
            // Stored threshold, default 90, clamped to 50..100: a stored 30 is sent as 50 and 120
            // as 100.
            night.put("autoCameraAeThreshold", PreferenceManager.getDefaultSharedPreferences(context).getInt("auto_night_camera_ae_threshold", 90).coerceIn(50, 100))
            val aeSource = synchronized(NightLightMeter.lock) {
                // NONE when the meter has never updated (lastUpdateMillis 0) or its last update is
                // over 15 s old; e.g. an update 20 000 ms ago reports NONE, one 5 000 ms ago
                // reports the current source id.
                if (NightLightMeter.lastUpdateMillis == 0L || System.currentTimeMillis() - NightLightMeter.lastUpdateMillis > 15000L) MeasurementSource.NONE.id else NightLightMeter.source.id
            }
            night.put("autoCameraAeSource", aeSource)
            night.put("autoCameraAeLatched", synchronized(NightLightMeter.lock) { NightLightMeter.modeActive })
            // All meter fields are copied in one locked block so they come from the same update;
            // the sample is null before the first update, making the iso, exposure, frame and luma
            // keys JSON null.
            val meterSample = synchronized(NightLightMeter.lock) { if (NightLightMeter.lastUpdateMillis == 0L) null else Sample(NightLightMeter.iso, NightLightMeter.isoMax, NightLightMeter.exposureNs, NightLightMeter.frameDurationNs, NightLightMeter.lastLuminance, NightLightMeter.lastUpdateMillis) }
            night.put("autoCameraAeIso", meterSample?.iso ?: JSONObject.NULL)
            night.put("autoCameraAeIsoMax", meterSample?.isoMax ?: JSONObject.NULL)
            // Nanoseconds to milliseconds as a double: 33 333 333 ns becomes 33.333333 ms.
            night.put("autoCameraAeExposureMs", meterSample?.exposureNs?.div(1_000_000.0) ?: JSONObject.NULL)
            night.put("autoCameraAeFrameMs", meterSample?.frameDurationNs?.div(1_000_000.0) ?: JSONObject.NULL)
            night.put("autoCameraAeLuma", meterSample?.luma ?: JSONObject.NULL)
            // Separate locked read: null before the first meter update, otherwise modeLocked.
            night.put("autoCameraAeNight", synchronized(NightLightMeter.lock) { if (NightLightMeter.lastUpdateMillis == 0L) null else NightLightMeter.modeLocked } ?: JSONObject.NULL)
            val captureMode = try {
                val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // Enum name lowercased with Locale.US; any failure, including a failed service
                // cast or camera lookup, yields "unknown".
                getCameraNightMode(cm, settings.cameraId).name.lowercase(java.util.Locale.US)
            } catch (_: Exception) { "unknown" }
            night.put("captureMode", captureMode)
            st.put("nightMode", night)
            val osd = JSONObject()
            // OSD flags copied from settings.osd; cameraName is the on/off flag and name is the
            // text.
            osd.put("enabled", settings.osd.enabled)
            osd.put("time", settings.osd.time)
            osd.put("date", settings.osd.date)
            osd.put("battery", settings.osd.battery)
            osd.put("wifi", settings.osd.wifi)
            osd.put("temperature", settings.osd.temperature)
            osd.put("cameraName", settings.osd.cameraNameEnabled)
            osd.put("name", settings.osd.cameraName)
            st.put("osd", osd)
            st.put("overheatPauseC", settings.overheatPauseC)
            st.put("hideSponsor", settings.hideSponsor)
            val streamBitrateKbps = JSONObject()
            // Current stream bitrate per codec, in the same shape as each size's bitrateKbps.
            streamBitrateKbps.put("h264", settings.streamBitrateKbps.h264)
            streamBitrateKbps.put("mjpeg", settings.streamBitrateKbps.mjpeg)
            st.put("streamBitrateKbps", streamBitrateKbps)
            json.put("settings", st)

            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            // A null versionName is sent as an empty string.
            json.put("appVersion", appVersion ?: "")


        // Compact form with no indentation.
        return json.toString()
    }
}
