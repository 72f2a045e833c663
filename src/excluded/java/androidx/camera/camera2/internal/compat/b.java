/*
 * Packs a capture-callback event into a Runnable so an executor can replay it later with the same
 * wrapper, session, request and result. The constructor only stores its arguments. When the task
 * runs, run uses the type code to pick one of three static methods on
 * CaptureCallbackExecutorWrapper.
 */
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

public final class b implements Runnable {
    public final byte type;
    public final CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper wrapper;
    public final CameraCaptureSession session;
    public final CaptureRequest request;
    /**
     * This is held as Object because its class depends on type: a TotalCaptureResult for 0, a
     * CaptureResult for 1, and a CaptureFailure for anything else. A non-null value of another
     * class throws ClassCastException in run.
     */
    public final Object result;

    public b(CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper captureCallbackExecutorWrapper, CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, Object obj, byte b) {
        this.type = b;
        this.wrapper = captureCallbackExecutorWrapper;
        this.session = cameraCaptureSession;
        this.request = captureRequest;
        this.result = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper.f(wrapper, session, request, (TotalCaptureResult) result);
                return;
            case 1:
                CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper.g(wrapper, session, request, (CaptureResult) result);
                return;
            default:
                CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper.c(wrapper, session, request, (CaptureFailure) result);
                return;
        }
    }
}
