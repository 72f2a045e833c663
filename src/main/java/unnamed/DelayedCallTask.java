/*
 * Runnable that, when run, asks a CameraBinding to retry setting the zoom to the stored fraction
 * with position reduced by one.
 */
package unnamed;

public final class DelayedCallTask implements Runnable {
    public final byte kind;
    public final CameraBinding owner;
    public final float fraction;
    public final int position;

    public DelayedCallTask(CameraBinding owner, float fraction, int position, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.fraction = fraction;
        this.position = position;
    }

    @Override
    public final void run() {
        int position = this.position;
        float fraction = this.fraction;
        CameraBinding owner = this.owner;
        // Both branches make the same call, so kind does not change the result. A position of 3
        // retries with 2.
        switch (this.kind) {
            case 0:
                owner.retrySetZoom(fraction, position - 1);
                return;
            default:
                owner.retrySetZoom(fraction, position - 1);
                return;
        }
    }
}
