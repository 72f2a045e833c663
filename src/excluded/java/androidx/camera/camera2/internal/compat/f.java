/*
 * Wraps one session state event as a Runnable so an executor can deliver it later to a
 * CameraCaptureSessionCompat.StateCallbackExecutorWrapper. The constructor records the wrapper,
 * the session and a type code. When the task runs, run passes the wrapper and session to one of
 * six static methods chosen by that code.
 */
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraCaptureSession;

public final class f implements Runnable {
    public final byte type;
    public final CameraCaptureSessionCompat.StateCallbackExecutorWrapper wrapper;
    public final CameraCaptureSession session;

    public f(CameraCaptureSessionCompat.StateCallbackExecutorWrapper stateCallbackExecutorWrapper, CameraCaptureSession cameraCaptureSession, byte b) {
        this.type = b;
        this.wrapper = stateCallbackExecutorWrapper;
        this.session = cameraCaptureSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 to 4 each select their own method. Code 5 and any other value, negative bytes
        // included, fall to the default branch, so an unexpected code still calls a method instead
        // of failing.
        switch (type) {
            case 0:
                CameraCaptureSessionCompat.StateCallbackExecutorWrapper.f(wrapper, session);
                return;
            case 1:
                CameraCaptureSessionCompat.StateCallbackExecutorWrapper.b(wrapper, session);
                return;
            case 2:
                CameraCaptureSessionCompat.StateCallbackExecutorWrapper.a(wrapper, session);
                return;
            case 3:
                CameraCaptureSessionCompat.StateCallbackExecutorWrapper.g(wrapper, session);
                return;
            case 4:
                CameraCaptureSessionCompat.StateCallbackExecutorWrapper.e(wrapper, session);
                return;
            default:
                CameraCaptureSessionCompat.StateCallbackExecutorWrapper.c(wrapper, session);
                return;
        }
    }
}
