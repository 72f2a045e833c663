package unnamed

internal class BootClockReference(private val clock: RtspServerHost) : () -> Long? {
    /**
     * Gives RtspServerHost's boot clock as a function; the value may be null.
     */
    override fun invoke(): Long? = clock.bootClockNanos()
}
