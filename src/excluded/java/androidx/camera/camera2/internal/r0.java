/*
 * Future resolver that gives the stored zoom control, the zoom state and the attached completer to
 * ZoomControl.d for type 0, or to ZoomControl.c for any other byte, and returns that call's
 * result.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class r0 implements CallbackToFutureAdapter.Resolver {
    public final byte type;
    public final ZoomControl zoomControl;
    public final ZoomState zoomState;

    /**
     * The state is stored at construction and passed unchanged to whichever target the byte
     * selects.
     */
    public r0(ZoomControl control, ZoomState state, byte type) {
        this.type = type;
        this.zoomControl = control;
        this.zoomState = state;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (type) {
            case 0:
                return ZoomControl.d(zoomControl, zoomState, completer);
            default:
                return ZoomControl.c(zoomControl, zoomState, completer);
        }
    }
}
