/*
 * Turns a snapshot of device state (cameras, battery, Wi-Fi strength, stream settings and
 * per-camera lens settings) into a single JSON string. toJson builds a root object holding a
 * "cameras" array, the two readings, a flat "settings" object and the app version. It writes the
 * cameras in list order and fills each entry from the fields of its CameraInfo. The version comes
 * from the package manager of the held StreamingService, so it is looked up again on every call.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal data class DeviceInfo2(
    val context: StreamingService,
    val cameras: List<CameraInfo>,
    val batteryPercent: Int,
    val wifiStrength: Int,
    val settings: StreamSettings,
    val perCameraSettings: LinkedHashMap<String, Map<String, String>>,
) {
    fun toJson(): String {
        val root = JSONObject()
        val cams = JSONArray()

        for (cam in cameras) {
            // Each camera entry carries id, facing, label, flash, orientation, a zoom object, a
            // sizes array and, only when present, lensSettings.
            val jo = JSONObject().apply {
                put("id", cam.cameraId)
                put("facing", cam.facing)
                put("label", cam.label)
                put("hasFlash", cam.hasFlash)
                put("sensorOrientation", cam.sensorOrientation)
                try {
                    // The zoom bounds are written as one-decimal strings with Locale.US, so the
                    // separator is always a dot; a bound of 4.56 becomes "4.6".
                    JSONObject().also { zoom ->
                        try {
                            if (cam.minZoom != null) {
                                zoom.put("min", String.format(Locale.US, "%.1f", cam.minZoom))
                            } else {
                                // A missing bound is written as JSON null rather than left out, so
                                // "min" and "max" are both present whenever the zoom object is
                                // built.
                                zoom.put("min", JSONObject.NULL)
                            }
                        } catch (_: Exception) {
                            // If formatting or put throws, the bound falls back to null, and any
                            // second failure is ignored.
                            try { zoom.put("min", JSONObject.NULL) } catch (_: Exception) {}
                        }
                        try {
                            if (cam.maxZoom != null) {
                                zoom.put("max", String.format(Locale.US, "%.1f", cam.maxZoom))
                            } else {
                                zoom.put("max", JSONObject.NULL)
                            }
                        } catch (_: Exception) {
                            try { zoom.put("max", JSONObject.NULL) } catch (_: Exception) {}
                        }
                        // This put goes to the camera object, because the receiver of also is
                        // named zoom and apply's receiver is still in scope.
                        put("zoom", zoom)
                    }
                } catch (_: Exception) {
                }
                // Each size adds one {w, h} object in cam.sizes order; an empty list still writes
                // an empty "sizes" array.
                val sizes = JSONArray()
                for (s in cam.sizes) {
                    JSONObject().apply {
                        put("w", s.width)
                        put("h", s.height)
                        sizes.put(this)
                    }
                }
                put("sizes", sizes)
                // lensSettings is added only when the map has a non-empty entry for this camera's
                // id, and every value is written as a string.
                val camSettings = perCameraSettings[cam.cameraId]
                if (camSettings != null && camSettings.isNotEmpty()) {
                    val ls = JSONObject()
                    for ((key, value) in camSettings) ls.put(key, value)
                    put("lensSettings", ls)
                }
            }
            cams.put(jo)
        }

        root.put("cameras", cams)
        root.put("batteryPercent", batteryPercent)
        root.put("wifiStrength", wifiStrength)
        root.put("settings", JSONObject().apply {
            put("cameraId", settings.cameraId)
            put("resolution", settings.resolution)
            put("streamRes", settings.streamRes)
            put("fps", settings.fps)
            put("torch", settings.torch)
            put("deviceHasFlash", settings.deviceHasFlash)
            put("audioGain", settings.audioGain)
            put("snapshotRes", settings.snapshotRes)
            put("motionDetectionEnabled", settings.motionDetectionEnabled)
            put("motionSensitivity", settings.motionSensitivity)
            put("motionRecordStopDelay", settings.motionRecordStopDelay)
            put("onvifEnabled", settings.onvifEnabled)
            put("rtspEnabled", settings.rtspEnabled)
            put("rtspAudio", settings.rtspAudio)
            put("rtspSubSize", settings.rtspSubSize)
            put("rtspSubFps", settings.rtspSubFps)
            put("rtspSubBitrate", settings.rtspSubBitrate)
        })
        // A null versionName is written as an empty string.
        val appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        root.put("appVersion", appVersionName ?: "")
        return root.toString()
    }

    override fun toString(): String =
        "DeviceInfo(context=$context, cameras=$cameras, batteryPercent=$batteryPercent, wifiStrength=$wifiStrength" +
            ", settings=$settings, perCameraSettings=$perCameraSettings)"
}
