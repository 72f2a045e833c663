/*
 * Serves two roles. As a capture-result checker, it returns the boolean from one of three static
 * tests chosen by kind. As a ring-buffer removal callback, it hands the removed element, cast to
 * ImageProxy, to ZslControlImpl.b.
 */
package androidx.camera.camera2.internal;

import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.internal.utils.RingBuffer;

public final class t implements Camera2CapturePipeline.ResultListener.Checker, RingBuffer.OnRemoveCallback {
    // Selects which result check is applied.
    public final byte kind;

    public t(byte kind) {
        this.kind = kind;
    }

    @Override
    public final boolean check(TotalCaptureResult totalCaptureResult) {
        // Values 0 and 1 pick the Pipeline and ScreenFlashTask checks. A kind of 2, or any other
        // value, uses the TorchTask check.
        switch (this.kind) {
            case 0:
                return Camera2CapturePipeline.Pipeline.c(totalCaptureResult);
            case 1:
                return Camera2CapturePipeline.ScreenFlashTask.j(totalCaptureResult);
            default:
                return Camera2CapturePipeline.TorchTask.c(totalCaptureResult);
        }
    }

    @Override
    public final void onRemove(Object obj) {
        // Kind plays no part here. The cast throws ClassCastException if the buffer removes
        // anything other than an ImageProxy.
        ZslControlImpl.b((ImageProxy) obj);
    }
}
