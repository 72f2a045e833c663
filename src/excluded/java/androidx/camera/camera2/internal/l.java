/*
 * Runnable that calls one of three static Camera2CameraImpl methods on its stored camera: f for
 * type 0, c for type 1, and p otherwise.
 */
package androidx.camera.camera2.internal;

public final class l implements Runnable {
    public final byte type;
    public final Camera2CameraImpl camera2CameraImpl;

    public l(Camera2CameraImpl camera2CameraImpl, byte type) {
        this.type = type;
        this.camera2CameraImpl = camera2CameraImpl;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                Camera2CameraImpl.f(camera2CameraImpl);
                return;
            case 1:
                Camera2CameraImpl.c(camera2CameraImpl);
                return;
            // Any byte outside 0 and 1 runs p.
            default:
                Camera2CameraImpl.p(camera2CameraImpl);
                return;
        }
    }
}
