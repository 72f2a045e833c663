package unnamed

/** What the RTSP server keeps of one stream: its latest SPS/PPS pair and when a frame last came. */
class StreamState(server: RtspServer) {
    @Volatile
    @JvmField
    var lastUpdateNanos: Long = 0L

    /** The stream's SPS and PPS (without start codes), or null before the first key frame. */
    @Volatile
    @JvmField
    var parameterSets: Pair<ByteArray, ByteArray>? = null

    @JvmField
    val timeline: LazyClock = server.clock
}
