package unnamed

/** An RTSP track as RTP-Info names it: its URL and the sequence number of its next RTP packet. */
class StreamSequence(@JvmField val url: String) {
    @JvmField
    val sequence = Counter()

    class Counter {
        @Volatile
        @JvmField
        var value: Int = 0
    }
}
