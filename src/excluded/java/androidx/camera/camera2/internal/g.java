package androidx.camera.camera2.internal;

import java.util.ArrayList;

/**
 * Runnable forwarding a camera and its ArrayList to k (type 0) or u (any other byte).
 */
public final class g implements Runnable {
    public final byte a;
    public final Camera2CameraImpl b;
    public final ArrayList c;

    public g(Camera2CameraImpl camera2CameraImpl, ArrayList arrayList, byte type) {
        this.a = type;
        this.b = camera2CameraImpl;
        this.c = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        ArrayList captureList = this.c;
        Camera2CameraImpl camera = this.b;
        switch (type) {
            case 0:
                Camera2CameraImpl.k(camera, captureList);
                return;
            default:
                Camera2CameraImpl.u(camera, captureList);
                return;
        }
    }
}
