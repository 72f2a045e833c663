package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Runnable forwarding camera and completer to s for type 0 and to m for any other byte.
 */
public final class i implements Runnable {
    public final byte a;
    public final Camera2CameraImpl b;
    public final CallbackToFutureAdapter.Completer c;

    public i(Camera2CameraImpl camera2CameraImpl, CallbackToFutureAdapter.Completer completer, byte type) {
        this.a = type;
        this.b = camera2CameraImpl;
        this.c = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        CallbackToFutureAdapter.Completer completer = this.c;
        Camera2CameraImpl camera = this.b;
        switch (type) {
            case 0:
                Camera2CameraImpl.s(camera, completer);
                return;
            default:
                Camera2CameraImpl.m(camera, completer);
                return;
        }
    }
}
