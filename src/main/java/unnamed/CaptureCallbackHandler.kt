package unnamed

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * The session capture callback of an analysis use case, picked by kind: kind 1 (the CameraX binding)
 * gives the light meter each frame's ISO, exposure time and frame duration; kind 2 (the night
 * metering session: the CameraX night analysis, the Camera2 night preview) gives it each frame's
 * auto exposure (ISO, exposure, frame duration) and the camera's top ISO, argument. Other kinds do
 * nothing here.
 */
class CaptureCallbackHandler(private val kind: Byte, private val argument: Any?) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        when (kind.toInt()) {
            // In the order DeviceInfo reads the meter (Sample): ISO, top ISO (unknown here), exposure
            // and frame duration in ns. Flag 32: the reading comes from the live video.
            1 -> NightLightMeter.updateExposure(
                result.get(CaptureResult.SENSOR_SENSITIVITY), null,
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME), result.get(CaptureResult.SENSOR_FRAME_DURATION), null, 32
            )
            2 -> NightLightMeter.updateExposure(
                result.get(CaptureResult.SENSOR_SENSITIVITY), argument as Int?,
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME), result.get(CaptureResult.SENSOR_FRAME_DURATION),
                MeasurementSource.NIGHT_ANALYSIS, 0
            )
        }
    }
}
