/*
 * Serves two callbacks for one Camera2CameraImpl. As a future resolver it routes the attached
 * completer to r, v, a or b according to the type byte. As a surface reset callback it calls l
 * whatever the type.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class e implements CallbackToFutureAdapter.Resolver, MeteringRepeatingSession.SurfaceResetCallback {
    public final byte type;
    public final Camera2CameraImpl camera2CameraImpl;

    public e(Camera2CameraImpl camera2CameraImpl, byte type) {
        this.type = type;
        this.camera2CameraImpl = camera2CameraImpl;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (type) {
            case 0:
                return Camera2CameraImpl.r(camera2CameraImpl, completer);
            case 2:
                return Camera2CameraImpl.v(camera2CameraImpl, completer);
            case 3:
                return Camera2CameraImpl.a(camera2CameraImpl, completer);
            // Types 0, 2 and 3 are listed and 1 is not, so 1, like any byte above 3 or below 0,
            // reaches b.
            default:
                return Camera2CameraImpl.b(camera2CameraImpl, completer);
        }
    }

    /**
     * Ignores type, so an instance built with any byte can act as the reset callback.
     */
    @Override // androidx.camera.camera2.internal.MeteringRepeatingSession.SurfaceResetCallback
    public final void onSurfaceReset() {
        Camera2CameraImpl.l(this.camera2CameraImpl);
    }
}
