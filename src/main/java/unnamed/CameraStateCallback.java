/*
 * Handles the Camera2 device and session callbacks for the night capture and reports readiness
 * once through answer. onOpened gives up at once if a stop was requested or a reader is missing;
 * otherwise it stores the device and builds a session with both readers' surfaces. onConfigured
 * checks for a stop again, stores the session and starts a repeating request on the YUV reader
 * with a kind-2 CaptureCallbackHandler carrying hwMaxIso; only after that does it answer true.
 * Every failure, disconnect or error answers false.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.util.Log;

import java.util.Arrays;

/**
 * The Camera2 night camera opened (or failed): a session with the JPEG and YUV readers is made,
 * its preview request (the YUV reader, for metering) starts, and the start callback hears whether
 * the camera is ready for stills.
 */
public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final Camera2NightCapture capture;
    public final NightCaptureCallback callback;
    /** Whether the start callback has been answered; it is answered once. */
    private boolean answered;

    public CameraStateCallback(Camera2NightCapture capture, NightCaptureCallback callback) {
        this.capture = capture;
        this.callback = callback;
    }

    /**
     * Both the capture's own callback and the caller's callback get the same flag. The guard
     * matters when a camera error follows a successful configure: closed then calls answer(false),
     * and that call is skipped.
     */
    private void answer(boolean ready) {
        if (answered) {
            return;
        }
        answered = true;
        capture.nightCaptureCallback.invoke(ready);
        capture.postResult(ready, callback);
    }

    @Override
    public void onOpened(CameraDevice device) {
        Camera2NightCapture cam = capture;
        // A stop may arrive while the camera is opening, so the device is closed at once rather
        // than kept.
        if (cam.stopRequested || cam.jpegImageReader == null || cam.yuvImageReader == null) {
            device.close();
            answer(false);
            return;
        }
        // The device is stored before the session exists, so closed can match it by identity.
        cam.cameraDevice = device;
        try {
            // Both surfaces must be in the session for later requests to target either one; the
            // preview below targets only YUV.
            device.createCaptureSession(Arrays.asList(cam.jpegImageReader.getSurface(), cam.yuvImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Checked again because a stop may arrive while the session is being
                            // configured.
                            if (cam.stopRequested || cam.yuvImageReader == null) {
                                session.close();
                                answer(false);
                                return;
                            }
                            cam.captureSession = session;
                            try {
                                session.setRepeatingRequest(cam.buildCaptureRequest(device, cam.yuvImageReader.getSurface()),
                                        new CaptureCallbackHandler((byte) 2, cam.hwMaxIso), cam.backgroundHandler);
                                answer(true);
                            } catch (Exception e) {
                                Log.e("Camera2NightCapture", "preview: " + e.getMessage());
                                answer(false);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e("Camera2NightCapture", "session configuration failed");
                            answer(false);
                        }
                    }, cam.backgroundHandler);
        } catch (Exception e) {
            Log.e("Camera2NightCapture", "session: " + e.getMessage());
            answer(false);
        }
    }

    @Override
    public void onDisconnected(CameraDevice device) {
        Log.w("Camera2NightCapture", "camera disconnected");
        closed(device);
    }

    @Override
    public void onError(CameraDevice device, int error) {
        Log.e("Camera2NightCapture", "camera error " + error);
        closed(device);
    }

    /** A lost camera takes no more stills; a still in flight ends through its timeout. */
    private void closed(CameraDevice device) {
        // The identity check keeps a late callback from an older device from clearing a newer
        // device and session; the device passed in is closed either way.
        capture.running = false;
        if (capture.cameraDevice == device) {
            capture.cameraDevice = null;
            capture.captureSession = null;
        }
        device.close();
        answer(false);
    }
}
