/*
 * Future resolver that hands the attached completer, together with its FocusMeteringControl, to n
 * when type is 0 and to j for any other byte, and returns that method's result to the adapter.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class c0 implements CallbackToFutureAdapter.Resolver {
    public final byte type;
    public final FocusMeteringControl control;

    public c0(FocusMeteringControl focusMeteringControl, byte type) {
        this.type = type;
        this.control = focusMeteringControl;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (type) {
            case 0:
                return FocusMeteringControl.n(control, completer);
            // control is typed, so no cast happens and any byte is valid input here.
            default:
                return FocusMeteringControl.j(control, completer);
        }
    }
}
