package unnamed

/**
 * One frame for the RTP writers: kind 0 is H.264 (Annex-B), kind 1 an AAC access unit; the
 * timestamp is in System.nanoTime nanoseconds.
 */
class MediaFrame(
    kind: Int,
    @JvmField val data: ByteArray,
    @JvmField val keyFrame: Boolean,
    @JvmField val timestamp: Long,
) {
    /** True for audio, which goes on the second track. */
    @JvmField
    val audio: Boolean = kind == 1
}
