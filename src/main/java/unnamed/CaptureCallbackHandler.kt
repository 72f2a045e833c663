package unnamed

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * The session capture callback of an analysis use case: kind 1 (the CameraX binding) gives the
 * light meter each frame's ISO, exposure time and frame duration. Other kinds do nothing here.
 */
class CaptureCallbackHandler(private val kind: Byte, private val argument: Any?) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        if (kind.toInt() != 1) return
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY)
        // The meter keeps the exposure time in microseconds.
        val exposureUs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { (it / 1000L).toInt() }
        // Flag 32: the reading comes from the live video.
        NightLightMeter.updateExposure(iso, exposureUs, result.get(CaptureResult.SENSOR_FRAME_DURATION), iso?.toLong(), null, 32)
    }
}
