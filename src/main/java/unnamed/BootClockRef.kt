/*
 * Returns nanoseconds since boot, counting deep sleep, on each call.
 */
package unnamed

import android.os.SystemClock

class BootClockRef(
    private val clock: RtspServerHost,
    private val mode: Byte
) : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
