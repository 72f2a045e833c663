package androidx.camera.camera2.internal;

/**
 * Runnable that forwards the stored control and timestamp to one of four FocusMeteringControl
 * methods.
 */
public final class a0 implements Runnable {
    public final byte a;
    public final FocusMeteringControl b;
    public final long c;

    public a0(FocusMeteringControl control, long timestamp, byte type) {
        this.a = type;
        this.b = control;
        this.c = timestamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        long timestamp = this.c;
        FocusMeteringControl control = this.b;
        switch (type) {
            case 0:
                FocusMeteringControl.m(control, timestamp);
                return;
            case 1:
                FocusMeteringControl.k(control, timestamp);
                return;
            case 2:
                FocusMeteringControl.e(control, timestamp);
                return;
            // Every type byte above 2 lands here, not only 3.
            default:
                FocusMeteringControl.d(control, timestamp);
                return;
        }
    }
}
