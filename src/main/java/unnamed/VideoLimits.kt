package unnamed

/** What the H.264 encoder supports: the largest frame and the bitrate range in bit/s. */
data class VideoLimits(val maxWidth: Int, val maxHeight: Int, val minBitrate: Int, val maxBitrate: Int)
