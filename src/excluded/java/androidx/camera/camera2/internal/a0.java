/*
 * Runnable that keeps a FocusMeteringControl and a long, and when run passes both to one of four
 * static methods of that control, chosen by the type byte. Values 0, 1 and 2 pick m, k and e, and
 * every other byte picks d.
 */
package androidx.camera.camera2.internal;

public final class a0 implements Runnable {
    public final byte type;
    public final FocusMeteringControl control;
    public final long timestamp;

    public a0(FocusMeteringControl control, long timestamp, byte type) {
        this.type = type;
        this.control = control;
        this.timestamp = timestamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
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
            // Any byte above 2, or a negative one, ends here, so an unexpected type still calls d
            // and does not skip the call.
            default:
                FocusMeteringControl.d(control, timestamp);
                return;
        }
    }
}
