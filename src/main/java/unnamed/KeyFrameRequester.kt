package unnamed

/** Asks a stream's encoder for a key frame, so a client that starts playing gets a picture soon. */
fun interface KeyFrameRequester {
    fun invoke(sink: VideoStream)
}
