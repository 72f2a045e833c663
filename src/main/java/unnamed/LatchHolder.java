/*
 * Pairs a UdpPorts owner with a single-count CountDownLatch and a volatile done flag; one
 * countDown releases all waiters.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

public final class LatchHolder {
    public final UdpPorts owner;

    public LatchHolder(final UdpPorts owner) {
        this.owner = owner;
        this.latch = new CountDownLatch(1);
    }

    public final CountDownLatch latch;
    /**
     * Volatile, so a write from one thread is visible to readers on others without locking.
     */
    public volatile boolean done;
}
