package unnamed

import kotlin.math.abs

/**
 * Puts encoder timestamps (microseconds) on the System.nanoTime timeline the RTP writers use.
 * Camera frames may be stamped with the boot clock instead; the boot clock's offset is read once,
 * when first needed.
 */
class LazyClock(private val bootClock: () -> Long?) {
    private val bootOffsetNanos: Long? by lazy { bootClock()?.let { it - System.nanoTime() } }

    fun toMediaTime(timestampUs: Long): Long {
        val nanos = timestampUs * 1000L
        val offset = bootOffsetNanos ?: return nanos
        // A timestamp nearer the boot clock than the monotonic clock was taken on the boot clock.
        val now = System.nanoTime()
        return if (abs(nanos - offset - now) < abs(nanos - now)) nanos - offset else nanos
    }
}
