/*
 * Runnable that holds two untyped objects whose meaning depends on the type byte. run casts them
 * to the pair that the type expects and passes both to one static method of
 * Camera2CameraControlImpl, Camera2CameraImpl, Camera2CapturePipeline or ProcessingCaptureSession.
 */
package androidx.camera.camera2.internal;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.SessionConfig;

public final class c implements Runnable {
    public final byte type;
    /**
     * first and second have no static type, so the constructor accepts any pair. The caller must
     * match them to the casts for its type byte, or run throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    public c(Object first, Object second, byte type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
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
            // Types 5 and up, and negative bytes, all land here and expect a
            // ProcessingCaptureSession followed by a DeferrableSurface.
            default:
                ProcessingCaptureSession.c((ProcessingCaptureSession) first, (DeferrableSurface) second);
                return;
        }
    }
}
