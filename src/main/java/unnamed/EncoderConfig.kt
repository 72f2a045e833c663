package unnamed

/** H.264 encoder settings: bit/s, MediaCodec bitrate mode, key-frame interval in seconds. */
data class EncoderConfig(val bitrate: Int, val bitrateMode: Int, val keyframeInterval: Int)
