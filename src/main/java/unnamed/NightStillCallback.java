package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

/**
 * Hears how each Camera2 night still came out: its exposure goes to the light meter (the status
 * JSON shows it); a failed still is logged, and its caller hears of it through the timeout.
 */
public final class NightStillCallback extends CameraCaptureSession.CaptureCallback {
    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        NightLightMeter.updateExposure(result.get(CaptureResult.SENSOR_SENSITIVITY), null,
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME), result.get(CaptureResult.SENSOR_FRAME_DURATION),
                MeasurementSource.NIGHT_PREVIEW, 0);
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        Log.w("Camera2NightCapture", "still failed, reason " + failure.getReason());
    }
}
