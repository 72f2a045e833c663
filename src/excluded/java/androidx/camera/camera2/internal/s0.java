package androidx.camera.camera2.internal;

import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class s0 implements Runnable {
    // Selects which ZoomControl method run() calls.
    public final byte a;
    public final CallbackToFutureAdapter.Completer c;
    public final ZoomControl b;
    public final ZoomState d;

    /**
     * The same zoom control, completer and zoom state go to either method, so the kind alone
     * decides which one is called.
     */
    public s0(ZoomControl zoomControl, CallbackToFutureAdapter.Completer completer, ZoomState zoomState, byte kind) {
        this.a = kind;
        this.b = zoomControl;
        this.c = completer;
        this.d = zoomState;
    }

    /**
     * Only kind 0 selects ZoomControl.a; every other value, including negative ones, falls through
     * to ZoomControl.b.
     */
    @Override
    public final void run() {
        byte kind = this.a;
        ZoomState zoomState = this.d;
        CallbackToFutureAdapter.Completer completer = this.c;
        ZoomControl zoomControl = this.b;
        switch (kind) {
            case (byte) 0:
                ZoomControl.a(zoomControl, zoomState, completer);
                return;
            default:
                ZoomControl.b(zoomControl, zoomState, completer);
                return;
        }
    }
}
