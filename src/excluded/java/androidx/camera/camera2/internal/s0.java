/*
 * Defers a zoom-control call into a Runnable. The constructor captures a ZoomControl, a completer
 * and a ZoomState, and run() later passes all three to one of two static ZoomControl methods,
 * chosen by kind.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class s0 implements Runnable {
    // Selects which ZoomControl method run() calls.
    public final byte kind;
    public final CallbackToFutureAdapter.Completer completer;
    public final ZoomControl zoomControl;
    public final ZoomState zoomState;

    public s0(ZoomControl zoomControl, CallbackToFutureAdapter.Completer completer, ZoomState zoomState, byte kind) {
        this.kind = kind;
        this.zoomControl = zoomControl;
        this.completer = completer;
        this.zoomState = zoomState;
    }

    @Override
    public final void run() {
        // Only 0 selects ZoomControl.a. Any other byte value, not just 1, falls through to
        // ZoomControl.b.
        switch (kind) {
            case 0:
                ZoomControl.a(zoomControl, zoomState, completer);
                return;
            default:
                ZoomControl.b(zoomControl, zoomState, completer);
                return;
        }
    }
}
