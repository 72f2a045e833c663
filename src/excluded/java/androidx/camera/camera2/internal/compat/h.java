/*
 * Defers a CameraDevice state event to an executor: run hands the stored wrapper and device to one
 * of three static methods on CameraDeviceCompat.StateCallbackExecutorWrapper, chosen by the type
 * code.
 */
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraDevice;

public final class h implements Runnable {
    public final byte type;
    public final CameraDeviceCompat.StateCallbackExecutorWrapper wrapper;
    public final CameraDevice device;

    public h(CameraDeviceCompat.StateCallbackExecutorWrapper stateCallbackExecutorWrapper, CameraDevice cameraDevice, byte b) {
        this.type = b;
        this.wrapper = stateCallbackExecutorWrapper;
        this.device = cameraDevice;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 and 1 pick fixed methods, and every other code, 2 included, goes to the default
        // branch.
        switch (type) {
            case 0:
                CameraDeviceCompat.StateCallbackExecutorWrapper.c(wrapper, device);
                return;
            case 1:
                CameraDeviceCompat.StateCallbackExecutorWrapper.a(wrapper, device);
                return;
            default:
                CameraDeviceCompat.StateCallbackExecutorWrapper.d(wrapper, device);
                return;
        }
    }
}
