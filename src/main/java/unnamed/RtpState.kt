package unnamed

/** One RTP stream's header state and the counts its sender reports give. */
class RtpState(
    @JvmField val payloadType: Int,
    @JvmField val clockRate: Int,
    @JvmField val ssrc: Int,
    /** The sequence number of the next packet. */
    @Volatile @JvmField var sequence: Int,
    @JvmField val timestampBase: Int,
) {
    @Volatile
    @JvmField
    var packetCount: Long = 0L

    @Volatile
    @JvmField
    var octetCount: Long = 0L
}
