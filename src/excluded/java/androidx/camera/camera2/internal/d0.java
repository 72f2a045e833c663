package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Runnable whose constructor overload fixes the type byte: the FocusMeteringControl overload sets
 * 0, the TorchControl overload sets 1.
 */
public final class d0 implements Runnable {
    public final byte a;
    public final Object d;
    public final boolean c;
    public final CallbackToFutureAdapter.Completer b;

    public d0(FocusMeteringControl control, boolean enabled, CallbackToFutureAdapter.Completer completer) {
        this.a = (byte) 0;
        this.d = control;
        this.c = enabled;
        this.b = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        boolean enabled = this.c;
        CallbackToFutureAdapter.Completer completer = this.b;
        Object control = this.d;
        switch (type) {
            case 0:
                FocusMeteringControl.b((FocusMeteringControl) control, enabled, completer);
                return;
            // TorchControl.c takes the completer before the flag, matching the parameter order of
            // the second constructor.
            default:
                TorchControl.c((TorchControl) control, completer, enabled);
                return;
        }
    }

    /**
     * Sets type 1 so run() casts d to TorchControl.
     */
    public d0(TorchControl control, CallbackToFutureAdapter.Completer completer, boolean enabled) {
        this.a = (byte) 1;
        this.d = control;
        this.b = completer;
        this.c = enabled;
    }
}
