package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;

/**
 * Runnable that hands the stored callback, index and payload to a CameraCaptureCallbackSet method
 * chosen by the type byte.
 */
public final class a implements Runnable {
    public final byte a;
    public final CameraCaptureCallback b;
    public final int c;
    public final Object d;

    public a(CameraCaptureCallback callback, int index, Object value, byte type) {
        this.a = type;
        this.b = callback;
        this.c = index;
        this.d = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                CameraCaptureFailure failure = (CameraCaptureFailure) this.d;
                Camera2CameraControlImpl.CameraCaptureCallbackSet.a(this.b, this.c, failure);
                return;
            // Only type 0 treats d as a failure. Any other byte casts d to CameraCaptureResult, so
            // a mismatched payload throws ClassCastException when run, not when built.
            default:
                CameraCaptureResult result = (CameraCaptureResult) this.d;
                Camera2CameraControlImpl.CameraCaptureCallbackSet.b(this.b, this.c, result);
                return;
        }
    }
}
