/*
 * Runnable that captures a camera, a camera id, and the session config, use case config, stream
 * spec and list for one use case. On run it passes all six to one of three static
 * Camera2CameraImpl methods. Type 0 selects n, type 1 selects q, and every other byte selects h,
 * with the arguments in the same order for each.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.UseCaseConfig;

import java.util.List;

public final class d implements Runnable {
    public final byte type;
    public final Camera2CameraImpl camera;
    public final String cameraId;
    public final SessionConfig sessionConfig;
    public final UseCaseConfig useCaseConfig;
    public final StreamSpec streamSpec;
    /**
     * Raw List, so its element type is not checked here and is left to the target method.
     */
    public final List list;

    public d(Camera2CameraImpl camera2CameraImpl, String cameraId, SessionConfig sessionConfig, UseCaseConfig useCaseConfig, StreamSpec streamSpec, List list, byte type) {
        this.type = type;
        this.camera = camera2CameraImpl;
        this.cameraId = cameraId;
        this.sessionConfig = sessionConfig;
        this.useCaseConfig = useCaseConfig;
        this.streamSpec = streamSpec;
        this.list = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                Camera2CameraImpl.n(camera, cameraId, sessionConfig, useCaseConfig, streamSpec, list);
                return;
            case 1:
                Camera2CameraImpl.q(camera, cameraId, sessionConfig, useCaseConfig, streamSpec, list);
                return;
            // Bytes other than 0 and 1, negatives included, fall through to h.
            default:
                Camera2CameraImpl.h(camera, cameraId, sessionConfig, useCaseConfig, streamSpec, list);
                return;
        }
    }
}
