package unnamed

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * A session capture callback picked by kind. Kind 2: the night metering session (the CameraX night
 * analysis, the Camera2 night preview); each frame's auto exposure (ISO, exposure, frame duration)
 * and the camera's top ISO, argument, go to the light meter. Other kinds do nothing here.
 */
class CaptureCallbackHandler(private val kind: Byte, private val argument: Any?) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        if (kind.toInt() != 2) return
        NightLightMeter.updateExposure(
            result.get(CaptureResult.SENSOR_SENSITIVITY), argument as Int?,
            result.get(CaptureResult.SENSOR_EXPOSURE_TIME), result.get(CaptureResult.SENSOR_FRAME_DURATION),
            MeasurementSource.NIGHT_ANALYSIS, 0
        )
    }
}
