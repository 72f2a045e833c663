package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Resolver that passes the completer and flag to FocusMeteringControl (type 0) or TorchControl
 * (any other byte).
 */
public final class b0 implements CallbackToFutureAdapter.Resolver {
    public final byte a;
    public final Object c;
    public final boolean b;

    public b0(Object control, boolean enabled, byte type) {
        this.a = type;
        this.c = control;
        this.b = enabled;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        byte type = this.a;
        boolean enabled = this.b;
        Object control = this.c;
        switch (type) {
            case 0:
                return FocusMeteringControl.f((FocusMeteringControl) control, enabled, completer);
            default:
                // TorchControl.a takes the completer before the flag, the reverse of
                // FocusMeteringControl.f.
                return TorchControl.a((TorchControl) control, completer, enabled);
        }
    }
}
