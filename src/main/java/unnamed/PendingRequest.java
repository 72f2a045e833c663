package unnamed;

import java.util.concurrent.CountDownLatch;

/** An action the GL thread runs between frames; the caller waits on latch. */
public final class PendingRequest {
    public final Runnable action;
    public final CountDownLatch latch = new CountDownLatch(1);

    public PendingRequest(Runnable action) {
        this.action = action;
    }
}
