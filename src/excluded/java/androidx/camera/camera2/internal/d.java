package androidx.camera.camera2.internal;

import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.UseCaseConfig;

import java.util.List;

/**
 * Runnable that forwards the same six arguments, in the same order, to one of three
 * Camera2CameraImpl methods.
 */
public final class d implements Runnable {
    public final byte a;
    public final Camera2CameraImpl b;
    public final String c;
    public final SessionConfig d;
    public final UseCaseConfig e;
    public final StreamSpec f;
    public final List g;

    public d(Camera2CameraImpl camera2CameraImpl, String cameraId, SessionConfig sessionConfig, UseCaseConfig useCaseConfig, StreamSpec streamSpec, List list, byte type) {
        this.a = type;
        this.b = camera2CameraImpl;
        this.c = cameraId;
        this.d = sessionConfig;
        this.e = useCaseConfig;
        this.f = streamSpec;
        this.g = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only the target method differs between branches. Arguments must keep the order camera,
        // cameraId, sessionConfig, useCaseConfig, streamSpec, list.
        switch (this.a) {
            case 0:
                StreamSpec streamSpec = this.f;
                List list = this.g;
                Camera2CameraImpl.n(this.b, this.c, this.d, this.e, streamSpec, list);
                return;
            case 1:
                StreamSpec streamSpec2 = this.f;
                List list2 = this.g;
                Camera2CameraImpl.q(this.b, this.c, this.d, this.e, streamSpec2, list2);
                return;
            // Any byte other than 0 or 1 selects h.
            default:
                StreamSpec streamSpec3 = this.f;
                List list3 = this.g;
                Camera2CameraImpl.h(this.b, this.c, this.d, this.e, streamSpec3, list3);
                return;
        }
    }
}
