package unnamed

/**
 * Parsed RTSP Transport header.
 *
 * @param tcp Whether interleaved RTP over RTSP TCP was requested
 * @param interleaved RTP/RTCP interleaved channel pair, or null
 * @param clientPorts UDP client RTP/RTCP port pair, or null
 */
data class RtspTransport(
    @JvmField val tcp: Boolean,
    @JvmField val interleaved: Pair<Int, Int>?,
    @JvmField val clientPorts: Pair<Int, Int>?,
)
