package androidx.camera.camera2.internal;

import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Resolver passing a zoom control and a zoom state to d (type 0) or c (any other byte).
 */
public final class r0 implements CallbackToFutureAdapter.Resolver {
    public final byte a;
    public final ZoomControl b;
    public final ZoomState c;

    public r0(ZoomControl control, ZoomState state, byte type) {
        this.a = type;
        this.b = control;
        this.c = state;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        byte type = this.a;
        ZoomState zoomState = this.c;
        ZoomControl zoomControl = this.b;
        switch (type) {
            case 0:
                return ZoomControl.d(zoomControl, zoomState, completer);
            // Both branches take the same arguments in the order control, state, completer.
            default:
                return ZoomControl.c(zoomControl, zoomState, completer);
        }
    }
}
