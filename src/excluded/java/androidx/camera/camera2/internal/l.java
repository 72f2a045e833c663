package androidx.camera.camera2.internal;

/**
 * Runnable passing only the camera to f, c or p, according to the type byte.
 */
public final class l implements Runnable {
    public final byte a;
    public final Camera2CameraImpl b;

    public l(Camera2CameraImpl camera2CameraImpl, byte type) {
        this.a = type;
        this.b = camera2CameraImpl;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        Camera2CameraImpl camera2CameraImpl = this.b;
        switch (type) {
            case 0:
                Camera2CameraImpl.f(camera2CameraImpl);
                return;
            case 1:
                Camera2CameraImpl.c(camera2CameraImpl);
                return;
            default:
                Camera2CameraImpl.p(camera2CameraImpl);
                return;
        }
    }
}
