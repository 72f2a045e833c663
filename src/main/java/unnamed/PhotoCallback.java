package unnamed;

import android.hardware.Camera;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The JPEG callback of a legacy still capture: the preview, which takePicture stops, starts again
 * and the bytes go to the handler, unless the timeout has already answered.
 */
public final class PhotoCallback implements Camera.PictureCallback {
    public final AtomicBoolean finished;
    public final Handler handler;
    public final CaptureResultHandler callback;

    public PhotoCallback(AtomicBoolean finished, Handler handler, CaptureResultHandler callback) {
        this.finished = finished;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            camera.startPreview();
        } catch (Exception ignored) {
        }
        Camera1Controller.runOnce(finished, handler, callback, data);
    }
}
