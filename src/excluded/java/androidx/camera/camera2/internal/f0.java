/*
 * Runnable that later hands its completer to FocusMeteringControl.g when type is 0, or to h for
 * any other byte, with the control passed first.
 */
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class f0 implements Runnable {
    public final byte type;
    public final FocusMeteringControl control;
    public final CallbackToFutureAdapter.Completer completer;

    public f0(FocusMeteringControl focusMeteringControl, CallbackToFutureAdapter.Completer completer, byte type) {
        this.type = type;
        this.control = focusMeteringControl;
        this.completer = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                FocusMeteringControl.g(control, completer);
                return;
            // Any byte other than 0 reaches h, so a wrong type picks h and raises no error.
            default:
                FocusMeteringControl.h(control, completer);
                return;
        }
    }
}
