package unnamed;

/** Lets through at most fps frames a second, by the frames' own timestamps. */
public final class FramePacer {
    private final long intervalNanos;
    private long nextNanos = Long.MIN_VALUE;

    public FramePacer(int fps) {
        this.intervalNanos = fps > 0 ? 1_000_000_000L / fps : 0L;
    }

    public boolean shouldRender(long frameTimeNanos) {
        if (frameTimeNanos < nextNanos) {
            return false;
        }
        // A frame more than an interval late starts the next interval from itself, so a stall
        // gives no burst.
        nextNanos = nextNanos == Long.MIN_VALUE || frameTimeNanos - nextNanos > intervalNanos
                ? frameTimeNanos + intervalNanos : nextNanos + intervalNanos;
        return true;
    }
}
