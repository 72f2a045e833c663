package unnamed

/** The stream an RTSP client plays: the main encoder's or the sub-stream encoder's. */
enum class VideoStream { MAIN, SUB }
