package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Runnable pairing a FocusMeteringControl with a completer. The type byte chooses g for 0 and h
 * for anything else.
 */
public final class f0 implements Runnable {
    public final byte a;
    public final FocusMeteringControl b;
    public final CallbackToFutureAdapter.Completer c;

    public f0(FocusMeteringControl focusMeteringControl, CallbackToFutureAdapter.Completer completer, byte type) {
        this.a = type;
        this.b = focusMeteringControl;
        this.c = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        CallbackToFutureAdapter.Completer completer = this.c;
        FocusMeteringControl control = this.b;
        switch (type) {
            case 0:
                FocusMeteringControl.g(control, completer);
                return;
            default:
                FocusMeteringControl.h(control, completer);
                return;
        }
    }
}
