package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.util.Log;

/**
 * Camera-thread work of the Camera2 night capture, picked by kind. Kind 0: stop: a waiting still
 * gets null, the session, device and readers close and the camera thread ends. Kind 1: the still
 * timed out: its caller gets null.
 */
public final class CaptureRunnable implements Runnable {
    public final Camera2NightCapture capture;
    public final byte kind;

    public CaptureRunnable(Camera2NightCapture capture, byte kind) {
        this.capture = capture;
        this.kind = kind;
    }

    @Override
    public void run() {
        Camera2NightCapture cam = capture;
        if (kind == 1) {
            Log.w("Camera2NightCapture", "still timed out");
            cam.deliverResult(null);
            return;
        }
        cam.deliverResult(null);
        CameraCaptureSession session = cam.captureSession;
        CameraDevice device = cam.cameraDevice;
        ImageReader jpeg = cam.jpegImageReader;
        ImageReader yuv = cam.yuvImageReader;
        cam.captureSession = null;
        cam.cameraDevice = null;
        cam.jpegImageReader = null;
        cam.yuvImageReader = null;
        try {
            if (session != null) {
                session.close();
            }
            if (device != null) {
                device.close();
            }
            if (jpeg != null) {
                jpeg.close();
            }
            if (yuv != null) {
                yuv.close();
            }
        } catch (Exception e) {
            Log.w("Camera2NightCapture", "close: " + e.getMessage());
        }
        cam.backgroundThread.quitSafely();
    }
}
