/*
 * Future resolver that takes the completer from CallbackToFutureAdapter, passes it with a stored
 * boolean to FocusMeteringControl.f or TorchControl.a, and returns that call's result.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class b0 implements CallbackToFutureAdapter.Resolver {
    public final byte type;
    public final Object control;
    public final boolean enabled;

    public b0(Object control, boolean enabled, byte type) {
        this.type = type;
        this.control = control;
        this.enabled = enabled;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (type) {
            case 0:
                return FocusMeteringControl.f((FocusMeteringControl) control, enabled, completer);
            // control is held as Object, so a nonzero type must be built with a TorchControl or
            // this cast throws. TorchControl.a also takes the completer before the boolean, the
            // reverse of f.
            default:
                return TorchControl.a((TorchControl) control, completer, enabled);
        }
    }
}
