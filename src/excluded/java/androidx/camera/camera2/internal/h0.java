/*
 * Future resolver that, on receiving a completer, calls FocusMeteringControl.c with the stored
 * time, control, action and completer, and returns its result.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.FocusMeteringAction;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class h0 implements CallbackToFutureAdapter.Resolver {
    public final FocusMeteringControl control;
    public final FocusMeteringAction action;
    public final long time;

    public h0(FocusMeteringControl focusMeteringControl, FocusMeteringAction focusMeteringAction, long time) {
        this.control = focusMeteringControl;
        this.action = focusMeteringAction;
        this.time = time;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // c takes the time first and the control second, unlike the constructor, so the arguments
        // are reordered here.
        return FocusMeteringControl.c(this.time, this.control, this.action, completer);
    }
}
