package unnamed

/**
 * An RTSP track: its URL, its RTP state, and where its packets go: the interleaved channel pair
 * over the RTSP connection, or the UDP ports.
 */
class RtspTrack(
    @JvmField val url: String,
    @JvmField val rtpState: RtpState,
    @JvmField val interleaved: Pair<Int, Int>?,
    @JvmField val udpPorts: UdpPorts?,
) {
    /** When the last sender report went out (System.nanoTime), or null before the first. */
    @Volatile
    @JvmField
    var lastSenderReport: Long? = null

    /** The sequence number of the next RTP packet, as RTP-Info gives it. */
    @JvmField
    val sequence = Counter(rtpState)

    class Counter(private val state: RtpState) {
        val value: Int get() = state.sequence
    }
}
