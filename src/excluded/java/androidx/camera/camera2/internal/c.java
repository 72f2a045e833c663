package androidx.camera.camera2.internal;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.SessionConfig;

/**
 * Runnable carrying two untyped operands. Both casts depend on the type byte, so each constructor
 * call must pair its operands with the matching byte.
 */
public final class c implements Runnable {
    public final byte a;
    public final Object b;
    public final Object c;

    public c(Object first, Object second, byte type) {
        this.a = type;
        this.b = first;
        this.c = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        Object second = this.c;
        Object first = this.b;
        switch (type) {
            case 0:
                Camera2CameraControlImpl.CameraControlSessionCallback.a((Camera2CameraControlImpl.CameraControlSessionCallback) first, (TotalCaptureResult) second);
                return;
            case 1:
                Camera2CameraImpl.i((SessionConfig.ErrorListener) first, (SessionConfig) second);
                return;
            case 2:
                Camera2CameraImpl.d((Surface) first, (SurfaceTexture) second);
                return;
            case 3:
                Camera2CameraImpl.e((Camera2CameraImpl) first, (String) second);
                return;
            case 4:
                Camera2CapturePipeline.a((Camera2CameraControlImpl) first, (Camera2CapturePipeline.ResultListener) second);
                return;
            // Any byte of 5 or more lands here. A wrong pairing fails with ClassCastException only
            // when this runs.
            default:
                ProcessingCaptureSession.c((ProcessingCaptureSession) first, (DeferrableSurface) second);
                return;
        }
    }
}
