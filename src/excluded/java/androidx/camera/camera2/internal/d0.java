/*
 * Runnable that defers a boolean-driven action carrying a completer, for either a
 * FocusMeteringControl or a TorchControl. Each constructor fixes the type byte to match its
 * control, and the field is final, so the cast in run always matches. Type 0 calls
 * FocusMeteringControl.b and type 1 calls TorchControl.c, each with the completer and boolean in
 * the order it expects.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class d0 implements Runnable {
    public final byte type;
    public final Object control;
    public final boolean enabled;
    public final CallbackToFutureAdapter.Completer completer;

    /**
     * Sets type 0 so run() casts control to FocusMeteringControl.
     */
    public d0(FocusMeteringControl control, boolean enabled, CallbackToFutureAdapter.Completer completer) {
        this.type = 0;
        this.control = control;
        this.enabled = enabled;
        this.completer = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                FocusMeteringControl.b((FocusMeteringControl) control, enabled, completer);
                return;
            default:
                TorchControl.c((TorchControl) control, completer, enabled);
                return;
        }
    }

    /**
     * Sets type 1 so run() casts control to TorchControl.
     */
    public d0(TorchControl control, CallbackToFutureAdapter.Completer completer, boolean enabled) {
        this.type = 1;
        this.control = control;
        this.completer = completer;
        this.enabled = enabled;
    }
}
