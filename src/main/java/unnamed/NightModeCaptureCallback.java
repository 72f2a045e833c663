package unnamed;

import android.util.Log;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

public final class NightModeCaptureCallback extends ImageCapture.OnImageCapturedCallback {
    public final AtomicBoolean done;
    public final NightModeCapture capture;
    public final Function1 onResult;

    public NightModeCaptureCallback(AtomicBoolean done, NightModeCapture capture, Function1 onResult) {
        this.done = done;
        this.capture = capture;
        this.onResult = onResult;
    }

    @Override
    public final void onCaptureSuccess(ImageProxy image) {
        int rotationDegrees = image.getImageInfo().getRotationDegrees();
        byte[] jpegBytes = null;
        try {
            try {
                ByteBuffer buf = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);
                jpegBytes = bytes;
            } catch (Exception e) {
                Log.e("NightModeCapture", "read jpeg: " + e.getMessage());
            }
        } finally {
            image.close();
        }
        NightModeCapture.completeOnce(this.done, this.capture, this.onResult, jpegBytes != null ? new ImageData(jpegBytes, rotationDegrees) : null);
    }

    @Override
    public final void onError(ImageCaptureException exception) {
        TextHelper.logError("capture failed: ", exception.getMessage(), "NightModeCapture");
        NightModeCapture.completeOnce(this.done, this.capture, this.onResult, null);
    }
}
