/*
 * Runnable that passes a Camera2CameraImpl and a raw ArrayList to k when type is 0, and to u for
 * any other byte.
 */
package androidx.camera.camera2.internal;

import java.util.ArrayList;

public final class g implements Runnable {
    public final byte type;
    public final Camera2CameraImpl camera;
    /**
     * The list reference is stored, not copied, so changes the creator makes before run executes
     * are seen by the target.
     */
    public final ArrayList captureList;

    public g(Camera2CameraImpl camera2CameraImpl, ArrayList arrayList, byte type) {
        this.type = type;
        this.camera = camera2CameraImpl;
        this.captureList = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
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
