package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;

/**
 * Runnable that hands the stored callback, index and payload to a CameraCaptureCallbackSet method
 * chosen by the type byte.
 */
public final class a implements Runnable {
    public final byte type;
    public final CameraCaptureCallback callback;
    public final int index;
    public final Object value;

    public a(CameraCaptureCallback callback, int index, Object value, byte type) {
        this.type = type;
        this.callback = callback;
        this.index = index;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                Camera2CameraControlImpl.CameraCaptureCallbackSet.a(this.callback, this.index, (CameraCaptureFailure) this.value);
                return;
            // Only type 0 treats value as a failure. Other bytes cast it to CameraCaptureResult, so
            // a mismatched payload throws ClassCastException when run, not when built.
            default:
                Camera2CameraControlImpl.CameraCaptureCallbackSet.b(this.callback, this.index, (CameraCaptureResult) this.value);
                return;
        }
    }
}
