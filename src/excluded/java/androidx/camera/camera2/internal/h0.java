package androidx.camera.camera2.internal;

import androidx.camera.core.FocusMeteringAction;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Resolver with a single fixed target and no type byte.
 */
public final class h0 implements CallbackToFutureAdapter.Resolver {
    public final FocusMeteringControl a;
    public final FocusMeteringAction b;
    public final long c;

    public h0(FocusMeteringControl focusMeteringControl, FocusMeteringAction focusMeteringAction, long time) {
        this.a = focusMeteringControl;
        this.b = focusMeteringAction;
        this.c = time;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        FocusMeteringAction action = this.b;
        // The long is passed first, ahead of the control, to match the parameter order of c.
        return FocusMeteringControl.c(this.c, this.a, action, completer);
    }
}
