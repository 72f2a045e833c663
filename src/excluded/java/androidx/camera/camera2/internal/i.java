/*
 * Runnable that forwards its Camera2CameraImpl and completer to s when type is 0, or to m for any
 * other byte.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class i implements Runnable {
    public final byte type;
    public final Camera2CameraImpl camera;
    public final CallbackToFutureAdapter.Completer completer;

    public i(Camera2CameraImpl camera2CameraImpl, CallbackToFutureAdapter.Completer completer, byte type) {
        this.type = type;
        this.camera = camera2CameraImpl;
        this.completer = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                Camera2CameraImpl.s(camera, completer);
                return;
            // Every nonzero byte selects m, not only 1.
            default:
                Camera2CameraImpl.m(camera, completer);
                return;
        }
    }
}
