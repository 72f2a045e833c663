/*
 * Defers a callback that takes an object and an int to an executor, and two wrapper kinds share
 * it. Type 0 calls a capture-callback wrapper with a CameraCaptureSession, and any other type
 * calls a CameraDevice state-callback wrapper.
 */
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

public final class e implements Runnable {
    public final byte type;
    public final Object target;
    /**
     * This is declared AutoCloseable because both CameraCaptureSession and CameraDevice implement
     * it, and run casts it back to the class the chosen branch needs.
     */
    public final AutoCloseable resource;
    public final int code;

    public e(Object obj, AutoCloseable autoCloseable, int i, byte b) {
        this.type = b;
        this.target = obj;
        this.resource = autoCloseable;
        this.code = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper.a((CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper) target, (CameraCaptureSession) resource, code);
                return;
            default:
                CameraDeviceCompat.StateCallbackExecutorWrapper.b((CameraDeviceCompat.StateCallbackExecutorWrapper) target, (CameraDevice) resource, code);
                return;
        }
    }
}
