package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.util.Log;

import kotlin.jvm.functions.Function1;

/**
 * Runs one action with a flag, picked by kind. Kind 2 (camera thread): the Camera2 night capture's
 * preview request is sent again so the torch follows the flag. Kind 3 (main thread): a start
 * callback hears the flag as its result.
 */
public final class FlagRunnable implements Runnable {
    public final Object target;
    public final boolean flag;
    public final byte kind;

    public FlagRunnable(Object target, boolean flag, byte kind) {
        this.target = target;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                Camera2NightCapture cam = (Camera2NightCapture) target;
                CameraCaptureSession session = cam.captureSession;
                CameraDevice device = cam.cameraDevice;
                ImageReader reader = cam.yuvImageReader;
                // Before the session runs the flag is only kept; the first preview request reads it.
                if (session == null || device == null || reader == null || cam.stopRequested) {
                    return;
                }
                try {
                    session.setRepeatingRequest(cam.buildCaptureRequest(device, reader.getSurface()),
                            new CaptureCallbackHandler((byte) 2, cam.hwMaxIso), cam.backgroundHandler);
                } catch (Exception e) {
                    Log.w("Camera2NightCapture", "torch " + flag + ": " + e.getMessage());
                }
                return;
            }
            default:
                ((Function1) target).invoke(flag);
        }
    }
}
