package unnamed

/** A bitrate in kb/s for the H.264 and the MJPEG stream. */
data class BitrateValue(val h264: Int, val mjpeg: Int)
